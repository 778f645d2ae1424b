/*
 * Node of a routing tree: a label, a name and members, a leaf flag, and a list of child nodes.
 */
package net.sf.ixririo.spring.web.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * 路由树节点：叶子节点带路由名称和成员
 */
public class MappingNode {

	private String label;
	private String name;
	private String[] members;
	private boolean leaf;
	/**
	 * Created empty and final, so it is never null; callers fill it through getItems rather than a
	 * setter.
	 */
	private final List<MappingNode> items = new ArrayList<>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getMembers() {
		return members;
	}

	public void setMembers(String[] members) {
		this.members = members;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	/**
	 * 子节点，可直接添加
	 */
	public List<MappingNode> getItems() {
		return items;
	}
}
