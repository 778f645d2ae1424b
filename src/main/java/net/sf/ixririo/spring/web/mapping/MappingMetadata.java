/*
 * Plain holder of routing metadata with a getter and setter per field and no logic or validation.
 */
package net.sf.ixririo.spring.web.mapping;

import net.sf.ixririo.util.I18NTexts;

/**
 * 路由元数据，由{@link MappingMetadataExtractor}提供，含义同{@link MappingDesc}
 */
public class MappingMetadata {

	private I18NTexts label;
	private int trimlabel;
	/**
	 * The array setters keep the caller's array itself, so later changes to a passed array show
	 * through the getters; unset arrays stay null.
	 */
	private String[] role;
	private String[] members;
	private String[] leader;
	/**
	 * Unset numbers default to 0 and follower to false.
	 */
	private boolean follower;
	private int extend;

	public I18NTexts getLabel() {
		return label;
	}

	public void setLabel(I18NTexts label) {
		this.label = label;
	}

	public int getTrimlabel() {
		return trimlabel;
	}

	public void setTrimlabel(int trimlabel) {
		this.trimlabel = trimlabel;
	}

	public String[] getRole() {
		return role;
	}

	public void setRole(String[] role) {
		this.role = role;
	}

	public String[] getMembers() {
		return members;
	}

	public void setMembers(String[] members) {
		this.members = members;
	}

	public String[] getLeader() {
		return leader;
	}

	public void setLeader(String[] leader) {
		this.leader = leader;
	}

	public boolean isFollower() {
		return follower;
	}

	public void setFollower(boolean follower) {
		this.follower = follower;
	}

	public int getExtend() {
		return extend;
	}

	public void setExtend(int extend) {
		this.extend = extend;
	}
}
