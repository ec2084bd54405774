/* Stand-in for the data science studio's API: the documentation of an operator. */
package com.solrevex.tools.documentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Name, short name, tags, synopsis and text of an operator's documentation.
 */
public class OperatorDocumentation {

	private final String key;
	private String name;
	private String shortName;
	private List<String> tags = new ArrayList<>();
	private String synopsis;
	private String documentation;

	public OperatorDocumentation(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public List<String> getTags() {
		return new ArrayList<>(tags);
	}

	public void setTags(List<String> tags) {
		this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
	}

	public String getSynopsis() {
		return synopsis;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}
}
