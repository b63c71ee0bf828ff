package calculator;

/**
 * 计算器：实现 multiply 与 divide，使 CalculatorTest 全部通过
 */
public class Calculator {

	public int add(int a, int b) {
		return a + b;
	}

	public int subtract(int a, int b) {
		return a - b;
	}

	public int multiply(int a, int b) {
		// TODO
		return 0;
	}

	/** 除数为 0 时抛出 ArithmeticException */
	public int divide(int a, int b) {
		// TODO
		return 0;
	}
}
