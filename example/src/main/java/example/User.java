/*
 * Example form bean with plain getters and setters; gender holds a code of the "gender" value
 * domain and genderText its display text, paired as in the tests' Person form.
 */
package example;

import net.sf.ixririo.config.annotation.Form;

@Form
public class User {
	private Long id;
	private String name;
	private Integer age;
	private String gender;
	private String genderText;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGenderText() {
		return genderText;
	}

	public void setGenderText(String genderText) {
		this.genderText = genderText;
	}
}
