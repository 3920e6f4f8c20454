/*
 * Turns a comma-separated list of key:value pairs into a map keyed by computed display text. An
 * optional ALL entry supplies a formula in x that is applied to every numeric key.
 */
package com.mc.util;

import com.mc.wifi.TextCalculator;

import java.util.HashMap;
import java.util.Map;

public class CaculateUtil {
	/**
	 * 返回特殊数据，如{0:13},{x:x+6}等
	 * @param valueText
	 * @return
	 */
	public static  Map<String,String> getSpecial(String valueText){
		Map<String,String> valueTextMap = new HashMap<String,String>();
		Map<String,String> specialMap = new HashMap<String,String>();
		if(!valueText.equals("")){
			// Each entry must contain a colon, because index 1 of its split is read.
			String[] textArray = valueText.split(",");
			for(String text:textArray){
				valueTextMap.put(text.split(":")[0], text.split(":")[1]);
			}
			 // Example: "ALL:x+6,-2:low" makes x+6 the rule. Entry -2 becomes digitStr "0-2", and
			 // the expression "0-2+6" goes to TextCalculator.calculate, whose result keys "low".
			 // The ALL entry itself is skipped. A key that is not a number falls back to digit 0.
			 for(String text:textArray){
				if(!text.split(":")[0].equals("ALL")){
					int digit = 0;
					try {
						digit = Integer.parseInt(text.split(":")[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String regText = valueTextMap.containsKey("ALL") ? valueTextMap.get("ALL") : "x";
					String showValue = regText;
					if(regText.contains("x")){//高低限，展示x
						String digitStr = "";
						if(digit <0){
							digitStr = "0-"+(0-digit);
						}else{
							digitStr = digit+"";
						}
						showValue = regText.replace("x", digitStr);
						showValue = TextCalculator.calculate(showValue);
					}
					specialMap.put(showValue, text.split(":")[1]);
				}
			 }
		}
		
		return specialMap;
	}
}
