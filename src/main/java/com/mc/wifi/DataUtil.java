package com.mc.wifi;

public class DataUtil {
	public void splitData(byte[] data){
	}
	/**
	 * 拆分byte[]
	 */
	public void splitByteArray(byte[] source,byte[] target1,byte[] target2,int lengthOfTarget1){
		// lengthOfTarget1 must be between 0 and source.length, and the targets must hold their
		// parts, or the copy throws.
		System.arraycopy(source, 0, target1, 0, lengthOfTarget1);
		System.arraycopy(source, lengthOfTarget1, target2, 0, source.length - lengthOfTarget1);
	}
}
