/*
 * Mutable holder for one extended route produced by a MappingExtender: a name suffix, labels, a
 * label-trimming amount and role-group data. The properties are plain bean fields with no
 * validation, and arrays are stored and returned as given without copying.
 */
package net.sf.ixririo.spring.web.mapping;

/**
 * 扩展的路由信息
 */
public class ExtendedMapping {

	/** 扩展路由名称后缀 */
	private String subname;

	/** 扩展路由的描述 */
	private String[] sublabel;

	/** 是否截断路由描述(>0则截取前n个字符，<0则截取后n个字符) */
	private int trimlabel;

	/** 所属角色组 */
	private String[] leader;

	/** 角色组中的元素 */
	private String[] members;

	/** 是否是被角色组控制的项(即由其它项中影响某些属性的展示) */
	private boolean follower;

	/**
	 * 扩展路由名称后缀
	 */
	public String getSubname() {
		return subname;
	}

	public void setSubname(String subname) {
		this.subname = subname;
	}

	/**
	 * 扩展路由的描述
	 */
	public String[] getSublabel() {
		// Null until set, since the field has no initializer; the same holds for leader and
		// members.
		return sublabel;
	}

	public void setSublabel(String[] sublabel) {
		this.sublabel = sublabel;
	}

	/**
	 * 是否截断路由描述(>0则截取前n个字符，<0则截取后n个字符)
	 */
	public int getTrimlabel() {
		// Stays 0 until set, because the int field has no initializer.
		return trimlabel;
	}

	public void setTrimlabel(int trimlabel) {
		this.trimlabel = trimlabel;
	}

	/**
	 * 所属角色组
	 */
	public String[] getLeader() {
		return leader;
	}

	public void setLeader(String[] leader) {
		this.leader = leader;
	}

	/**
	 * 角色组中的元素
	 */
	public String[] getMembers() {
		return members;
	}

	public void setMembers(String[] members) {
		this.members = members;
	}

	/**
	 * 是否是被角色组控制的项(即由其它项中影响某些属性的展示)
	 */
	public boolean isFollower() {
		return follower;
	}

	public void setFollower(boolean follower) {
		this.follower = follower;
	}
}
