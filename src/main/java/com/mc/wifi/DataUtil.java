package com.mc.wifi;

public class DataUtil {
	public void splitData(byte[] data){
	}
	/**
	 * 拆分byte[]
	 */
	public void splitByteArray(byte[] source,byte[] target1,byte[] target2,int lengthOfTarget1){
		// lengthOfTarget1 must be between 0 and source.length, or array creation or the copy
		// throws.
		byte[] te = new byte[lengthOfTarget1];
		byte[] tw = new byte[source.length-lengthOfTarget1];

		System.arraycopy(source, 0, te, 0, lengthOfTarget1);
		System.arraycopy(source, lengthOfTarget1, tw, 0, source.length - lengthOfTarget1);
	}
}
