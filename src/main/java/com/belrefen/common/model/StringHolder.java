package com.belrefen.common.model;

/**
 * 字符串Holder
 * 
 */
public class StringHolder {

	/**
	 * Plain holder of four strings without checks; each stays null until set.
	 */
	private String first, second, third, fourth;

	/**
	 * @return the first
	 */
	public String getFirst() {
		return first;
	}

	/**
	 * @param first
	 *            the first to set
	 */
	public void setFirst(String first) {
		this.first = first;
	}

	/**
	 * @return the second
	 */
	public String getSecond() {
		return second;
	}

	/**
	 * @param third
	 *            the third to set
	 */
	public void setThird(String third) {
		this.third = third;
	}

	/**
	 * @return the third
	 */
	public String getThird() {
		return third;
	}

	/**
	 * @param fourth
	 *            the fourth to set
	 */
	public void setFourth(String fourth) {
		this.fourth = fourth;
	}

	/**
	 * @return the fourth
	 */
	public String getFourth() {
		return fourth;
	}

}
