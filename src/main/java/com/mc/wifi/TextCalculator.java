package com.mc.wifi;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Evaluates the arithmetic that a value-text template gives once x is replaced, e.g. "25/10" or
 * "0-5+6": + - * / with the usual precedence, left to right, decimals and brackets. The result is a
 * plain decimal with at least one place ("2.5", "19.0"), as DecimalFormat("0.0") writes most values.
 */
public class TextCalculator {

	public static String calculate(String expression) {
		Deque<BigDecimal> values = new ArrayDeque<BigDecimal>();
		Deque<Character> ops = new ArrayDeque<Character>();
		String s = expression.replace(" ", "");
		boolean operandNext = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c) || c == '.' || (c == '-' && operandNext)) {
				int j = i + 1;
				while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				values.push(new BigDecimal(s.substring(i, j)));
				i = j - 1;
				operandNext = false;
			} else if (c == '(') {
				ops.push(c);
			} else if (c == ')') {
				while (ops.peek() != '(') {
					apply(values, ops.pop());
				}
				ops.pop();
			} else {
				while (!ops.isEmpty() && ops.peek() != '(' && precedence(ops.peek()) >= precedence(c)) {
					apply(values, ops.pop());
				}
				ops.push(c);
				operandNext = true;
			}
		}
		while (!ops.isEmpty()) {
			apply(values, ops.pop());
		}
		BigDecimal result = values.pop().stripTrailingZeros();
		return (result.scale() < 1 ? result.setScale(1) : result).toPlainString();
	}

	private static int precedence(char op) {
		return op == '*' || op == '/' ? 2 : 1;
	}

	private static void apply(Deque<BigDecimal> values, char op) {
		BigDecimal b = values.pop(), a = values.pop();
		switch (op) {
		case '+':
			values.push(a.add(b));
			break;
		case '-':
			values.push(a.subtract(b));
			break;
		case '*':
			values.push(a.multiply(b));
			break;
		case '/':
			values.push(a.divide(b, MathContext.DECIMAL64));
			break;
		default:
			throw new IllegalArgumentException("operator " + op);
		}
	}
}
