/*
 * Checks how mapping descriptions turn handlers into named, labelled and role-guarded mappings.
 * One shared context registers two described controllers, a recording access checker, a metadata
 * extractor and a mapping extender. Requests pass through the interceptor, which hands an
 * AccessContext to the checker; tests read the last one seen and assert name, localized label path
 * and roles. Other tests query MappingRepository for the labelled tree, for lookups by exact or
 * extended name, and in a second context for rejection of repeated generated names.
 */
package net.sf.ixririo.spring.web.mapping.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.spring.web.EnableWebXmlForm;
import net.sf.ixririo.spring.web.mapping.AccessChecker;
import net.sf.ixririo.spring.web.mapping.AccessContext;
import net.sf.ixririo.spring.web.mapping.ControllerDesc;
import net.sf.ixririo.spring.web.mapping.ExtendedMapping;
import net.sf.ixririo.spring.web.mapping.MappingDesc;
import net.sf.ixririo.spring.web.mapping.MappingExtender;
import net.sf.ixririo.spring.web.mapping.MappingMetadata;
import net.sf.ixririo.spring.web.mapping.MappingMetadataExtractor;
import net.sf.ixririo.spring.web.mapping.MappingNameGenerator;
import net.sf.ixririo.spring.web.mapping.MappingNode;
import net.sf.ixririo.spring.web.mapping.MappingRepository;
import net.sf.ixririo.spring.web.mapping.OriginalMapping;
import net.sf.ixririo.spring.web.mapping.OriginalVariables;
import net.sf.ixririo.util.FormUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

class MappingTest {

	@Configuration
	@EnableWebMvc
	@EnableWebXmlForm
	static class App {
		@Bean
		UserController userController() {
			return new UserController();
		}

		@Bean
		DocController docController() {
			return new DocController();
		}

		@Bean
		RecordingChecker checker() {
			return new RecordingChecker();
		}

		@Bean
		MappingMetadataExtractor extractor() {
			// Metadata is supplied only for the method named "plain"; any other handler gets null.
			// So /plain gets label "Plain" and role guest, while /raw stays unlabelled with no
			// roles.
			return hm -> {
				if (!hm.getMethod().getName().equals("plain"))
					return null;
				MappingMetadata meta = new MappingMetadata();
				meta.setLabel(FormUtils.parseI18NTexts(new String[] { "en:Plain" }));
				meta.setRole(new String[] { "guest" });
				return meta;
			};
		}

		@Bean
		MappingExtender extender() {
			return new MappingExtender() {
				public ExtendedMapping getMapping(LocaleContext ctx, OriginalVariables vs) {
					// The path variables are joined with "/" as the subname, and the first one
					// becomes the sublabel. For example, /docs/a/1 gives variables a and 1, so
					// subname "a/1" and label "a", which leads to name /docs/a/1 and label
					// /Docs/Doc/a.
					return extended(String.join("/", vs.getVariables()), vs.getVariables()[0]);
				}

				public List<ExtendedMapping> extendMapping(LocaleContext ctx, OriginalMapping om) {
					// The list gives b before a, yet the tree test expects a then b, so nodes come
					// back ordered by label.
					return Arrays.asList(extended("b/2", "b"), extended("a/1", "a"));
				}
			};
		}
	}

	@Configuration
	static class SameNames {
		@Bean
		MappingNameGenerator generator() {
			// Every handler gets the name "/same". Lookup by that name works, but building the
			// node tree throws IllegalStateException.
			return hm -> "/same";
		}
	}

	static ExtendedMapping extended(String subname, String label) {
		ExtendedMapping mapping = new ExtendedMapping();
		mapping.setSubname(subname);
		mapping.setSublabel(new String[] { "en:" + label });
		return mapping;
	}

	/**
	 * Lets a request through when its mapping has no roles or the X-Roles header names one.
	 */
	static class RecordingChecker implements AccessChecker {
		/**
		 * Holds the last context checked. Because the App context is shared, it belongs to the
		 * most recent request.
		 */
		AccessContext seen;

		@Override
		public boolean hasAccess(AccessContext ctx, jakarta.servlet.http.HttpServletRequest request,
				jakarta.servlet.http.HttpServletResponse response) {
			seen = ctx;
			Set<String> roles = ctx.getMappingInfo().getRoles();
			if (roles.isEmpty() || roles.contains(request.getHeader("X-Roles")))
				return true;
			// The 403 status is set here because returning false leaves the response as this
			// checker wrote it.
			response.setStatus(403);
			return false;
		}
	}

	@Controller
	@RequestMapping("/users")
	@ControllerDesc(label = { "en:Users", "zh:用户" }, role = "staff", leader = "/menu")
	static class UserController {
		@GetMapping("/{id}")
		@ResponseBody
		@MappingDesc(label = { "en:View", "zh:查看" })
		public String view(@PathVariable String id) {
			return id;
		}

		@PostMapping("/save")
		@ResponseBody
		@MappingDesc(label = "en:Save", role = "admin", leader = "!list", members = "!view")
		public String save() {
			return "saved";
		}

		@GetMapping("/list")
		@ResponseBody
		@MappingDesc(label = "en:List", members = "!audit")
		public String list() {
			return "list";
		}

		@GetMapping("/audit")
		@ResponseBody
		@MappingDesc(label = "en:Audit", follower = true)
		public String audit() {
			return "audit";
		}

		@GetMapping("/monthly")
		@ResponseBody
		@MappingDesc(label = "en:Reports/Monthly", trimlabel = 1)
		public String monthly() {
			return "monthly";
		}
	}

	@Controller
	@ControllerDesc(label = "en:Docs")
	static class DocController {
		@GetMapping("/docs/{type}/{page}")
		@ResponseBody
		@MappingDesc(label = "en:Doc", extend = 2)
		public String doc(@PathVariable String type, @PathVariable String page) {
			return type + page;
		}

		@GetMapping("/plain")
		@ResponseBody
		public String plain() {
			return "plain";
		}

		@GetMapping("/raw")
		@ResponseBody
		public String raw() {
			return "raw";
		}
	}

	static AnnotationConfigWebApplicationContext context;
	static MockMvc mvc;
	/**
	 * A fixed English locale for the repository calls that have no request.
	 */
	static final LocaleContext ENGLISH = () -> Locale.ENGLISH;

	@BeforeAll
	static void start() {
		// Built once for all tests; checked reads the checker bean from this same context.
		context = context(App.class);
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	static AnnotationConfigWebApplicationContext context(Class<?>... configurations) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(new MockServletContext());
		context.register(configurations);
		context.refresh();
		return context;
	}

	/**
	 * Asserts the response status and returns the context the checker saw for this request.
	 */
	static AccessContext checked(RequestBuilder request, int status) throws Exception {
		MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
		assertEquals(status, response.getStatus());
		return context.getBean(RecordingChecker.class).seen;
	}

	static List<String> labels(List<MappingNode> nodes) {
		return nodes.stream().map(MappingNode::getLabel).collect(Collectors.toList());
	}

	static MappingNode node(List<MappingNode> nodes, String label) {
		// orElseThrow fails the test when no node has the label.
		return nodes.stream().filter(n -> n.getLabel().equals(label)).findFirst().orElseThrow();
	}

	@Test
	void interceptorAsksTheCheckerWithNameLabelAndRoles() throws Exception {
		// No X-Roles header is sent and the mapping requires staff, so the answer is 403. The zh
		// header gives the Chinese label path.
		AccessContext view = checked(get("/users/5").header("Accept-Language", "zh"), 403);
		assertEquals("/users", view.getMappingInfo().getName());
		assertEquals("/用户/查看", view.getMappingInfo().getLabel());
		assertEquals(Set.of("staff"), view.getMappingInfo().getRoles());

		checked(get("/users/5").header("X-Roles", "staff"), 200);
		assertEquals(Set.of("admin"), checked(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
				.post("/users/save").header("X-Roles", "admin"), 200).getMappingInfo().getRoles());
	}

	@Test
	void methodsWithoutMappingDescAskTheExtractorElseAreUnknown() throws Exception {
		AccessContext plain = checked(get("/plain"), 403);
		assertEquals("/Plain", plain.getMappingInfo().getLabel());
		assertEquals(Set.of("guest"), plain.getMappingInfo().getRoles());

		// With no description and no extractor metadata, the name comes from the path, the label
		// is null and the empty roles let the request through.
		AccessContext raw = checked(get("/raw"), 200);
		assertEquals("/raw", raw.getMappingInfo().getName());
		assertNull(raw.getMappingInfo().getLabel());
	}

	@Test
	void extendedMappingGetsThePathSegmentsAfterItsBase() throws Exception {
		AccessContext doc = checked(get("/docs/a/1"), 200);
		assertEquals("/docs/a/1", doc.getMappingInfo().getName());
		assertEquals("/Docs/Doc/a", doc.getMappingInfo().getLabel());
	}

	@Test
	void mappingNodesMakeTheLabelledTree() {
		MappingRepository repository = context.getBean(MappingRepository.class);
		List<MappingNode> roots = repository.getMappingNodes(ENGLISH);

		// Roots are ordered by label, and the unlabelled /raw does not appear.
		assertEquals(List.of("Docs", "Plain", "Users"), labels(roots));
		assertEquals(List.of("a", "b"), labels(node(node(roots, "Docs").getItems(), "Doc").getItems()));
		List<MappingNode> users = node(roots, "Users").getItems();
		assertEquals(List.of("List", "Reports", "Save", "View"), labels(users));
		MappingNode list = node(users, "List");
		assertEquals("/users/list", list.getName());
		assertEquals(Set.of("/users/audit", "/users/save", "/users/view"), Set.of(list.getMembers()));
		assertEquals("/users/monthly", node(users, "Reports").getName());

		// Restricting to the admin role leaves only Save under Users.
		List<MappingNode> admin = repository.getMappingNodes(ENGLISH, new String[] { "admin" });
		assertEquals(List.of("Save"), labels(node(admin, "Users").getItems()));
	}

	@Test
	void mappingInfoIsFoundByExactAndExtendedName() {
		MappingRepository repository = context.getBean(MappingRepository.class);
		assertEquals("/Users/List", repository.getMappingInfo(ENGLISH, "/users/list").getLabel());
		assertEquals("/Docs/Doc/b", repository.getMappingInfo(ENGLISH, "/docs/b/2").getLabel());
		// "c/3" is not among the subnames the extender lists, so no info is found.
		assertNull(repository.getMappingInfo(ENGLISH, "/docs/c/3"));
	}

	@Test
	void generatedNamesAreUsedAndMustNotRepeat() {
		// SameNames adds the name generator to the App beans in a separate context, leaving the
		// shared one unchanged.
		AnnotationConfigWebApplicationContext same = context(SameNames.class, App.class);
		MappingRepository repository = same.getBean(MappingRepository.class);
		assertEquals("/same", repository.getMappingInfo(ENGLISH, "/same").getName());
		assertThrows(IllegalStateException.class, () -> repository.getMappingNodes(ENGLISH));
	}
}
