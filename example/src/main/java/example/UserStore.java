package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ixririo.action.annotation.ResolveText;

import org.springframework.stereotype.Component;

/**
 * The users, kept in memory.
 */
@Component
public class UserStore {
	private final Map<Long, User> users = new ConcurrentSkipListMap<>();
	private final AtomicLong ids = new AtomicLong();

	public User save(User user) {
		user.setId(ids.incrementAndGet());
		users.put(user.getId(), user);
		return user;
	}

	/**
	 * The user with its gender text in the request's language, or null.
	 */
	@ResolveText
	public User find(long id) {
		return users.get(id);
	}

	public List<User> findAll() {
		return new ArrayList<>(users.values());
	}
}
