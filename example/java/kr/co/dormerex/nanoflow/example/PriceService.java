/*
 * Example bean. total trims and multiplies two integer strings, so " 3" and "100" give 300, and
 * non-numeric text throws NumberFormatException. describe gives, for example, "gold order, total
 * 300".
 */
package kr.co.dormerex.nanoflow.example;

/**
 * the example's plain service bean
 */
public class PriceService {

	public int total(String quantity, String unitPrice) {
		return Integer.parseInt(quantity.trim()) * Integer.parseInt(unitPrice.trim());
	}

	public String describe(int total, String grade) {
		return new StringBuilder(grade).append(" order, total ").append(total).toString();
	}
}
