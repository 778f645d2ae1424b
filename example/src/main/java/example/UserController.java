/*
 * Exposes the in-memory user store at /users: create saves the submitted user, list returns all
 * users, and get looks one up by id and fails when it is absent.
 */
package example;

import java.util.List;

import net.sf.ixririo.action.ActionException;
import net.sf.ixririo.spring.annotation.Result;
import net.sf.ixririo.spring.web.mapping.ControllerDesc;
import net.sf.ixririo.spring.web.mapping.MappingDesc;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/users")
@ControllerDesc(label = { "en:Users", "zh:用户" })
public class UserController {
	private final UserStore store;

	public UserController(UserStore store) {
		this.store = store;
	}

	@PostMapping
	@Result
	@MappingDesc(label = { "en:Create", "zh:新建" }, role = "admin")
	public User create(User user) {
		return store.save(user);
	}

	// The element form is named explicitly, since the List<User> return type does not carry User
	// at runtime.
	@GetMapping
	@Result(User.class)
	@MappingDesc(label = { "en:List", "zh:列表" })
	public List<User> list() {
		return store.findAll();
	}

	@GetMapping("/{id}")
	@Result
	@MappingDesc(label = { "en:Get", "zh:查看" })
	public User get(@PathVariable long id) throws ActionException {
		User user = store.find(id);
		// store.find gives null for an id never saved, which becomes a "c.data" fault instead of
		// an empty result.
		if (user == null)
			throw new ActionException("c.data", "No user " + id);
		return user;
	}
}
