/* Stand-in for the data science studio's API: a multi-line text parameter. */
package com.solrevex.parameter;

/**
 * A multi-line text parameter in a language.
 */
public class ParameterTypeText extends ParameterTypeString {

	private final TextType textType;

	public ParameterTypeText(String key, String description, TextType textType) {
		super(key, description);
		this.textType = textType;
	}

	public TextType getTextType() {
		return textType;
	}
}
