/*
 * Turns Spring MVC handler methods into named mappings with localized labels, roles, members and
 * leaders, taken from request-mapping annotations plus either a MappingDesc annotation or the
 * first MappingMetadataExtractor bean that answers. Name lookups use a map of plain mappings that
 * is built on first use and then kept; mappings with extend > 0 act as name prefixes, and
 * MappingExtender beans produce their sub-mappings on demand, by listing them or by reading
 * request path segments. getMappingNodes expands every mapping, works out transitive member sets
 * and role filters, and folds the label paths into a sorted tree. Per-request lookups by
 * HandlerMethod are cached in a shared synchronized map.
 */
package net.sf.ixririo.spring.web.mapping.impl;

import java.lang.annotation.Annotation;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.ixririo.LocaleContext;
import net.sf.ixririo.spring.web.mapping.ControllerDesc;
import net.sf.ixririo.spring.web.mapping.ExtendedMapping;
import net.sf.ixririo.spring.web.mapping.MappingDesc;
import net.sf.ixririo.spring.web.mapping.MappingExtender;
import net.sf.ixririo.spring.web.mapping.MappingInfo;
import net.sf.ixririo.spring.web.mapping.MappingMetadata;
import net.sf.ixririo.spring.web.mapping.MappingMetadataExtractor;
import net.sf.ixririo.spring.web.mapping.MappingNameGenerator;
import net.sf.ixririo.spring.web.mapping.MappingNode;
import net.sf.ixririo.spring.web.mapping.MappingRepository;
import net.sf.ixririo.spring.web.mapping.OriginalMapping;
import net.sf.ixririo.spring.web.mapping.OriginalVariables;
import net.sf.ixririo.util.FormUtils;
import net.sf.ixririo.util.I18NText;
import net.sf.ixririo.util.I18NTexts;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The application context must be set before any lookup, because the handler mapping, extractors
 * and extenders are all read from it as beans.
 */
public class MappingRepositoryImpl implements MappingRepository {
    
    private ApplicationContext applicationContext;
    private MappingNameGenerator mappingNameGenerator;
    /**
     * Filled from the context on first use and then reused, so extender beans added later are not
     * picked up.
     */
    private List<MappingExtender> mappingExtenders = null;
    
    /**
     * Cache for per-request lookups; entries are base mappings, and extension by request path is
     * redone on each call.
     */
    private Map<HandlerMethod, InnerMapping> methodMappingMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Null until getInnerMappingMap builds it; it holds only mappings with extend == 0, keyed by
     * name, and is not rebuilt afterwards.
     */
    private volatile Map<String, InnerMapping> exactMappingMap = null;
    /**
     * Holds the extendable base mappings and is assigned together with exactMappingMap, so it is
     * null until that map has been built.
     */
    private List<InnerMapping> extendMappingList = null;//扩展Mapping name的长度由大到小
    
    private static String[] EMPTY_STRING_ARRAY = new String[0];

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public MappingNameGenerator getMappingNameGenerator() {
        return mappingNameGenerator;
    }

    public void setMappingNameGenerator(MappingNameGenerator mappingNameGenerator) {
        this.mappingNameGenerator = mappingNameGenerator;
    }

    public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
        return applicationContext.getBean(RequestMappingHandlerMapping.class);
    }
    
    private Collection<MappingMetadataExtractor> getMappingMetadataExtractors() {
        return applicationContext.getBeansOfType(MappingMetadataExtractor.class).values();
    }
    
    private List<MappingExtender> getMappingExtenders(){
        if (mappingExtenders != null) {
            return mappingExtenders;
        }
        synchronized (this) {
            // Two threads that both see null may each build a list; each builds it from the same
            // bean set, so the one assigned last is as good as the other.
            mappingExtenders = new ArrayList<>(applicationContext.getBeansOfType(MappingExtender.class).values());
        }       
        return mappingExtenders;
    }

    /**
     * Exact names are found in the cached map. Any other name is tried as a child of an extendable
     * base: for base name "/report" with extend > 0, the name "/report/sales" starts with
     * "/report/", so every extender lists the sub-mappings of "/report" and the one named exactly
     * "/report/sales" is returned. Such sub-mappings are built anew on each call and are not
     * cached.
     */
    @Override
    public MappingInfo getMappingInfo(LocaleContext localeContext, String name) {
        if (name == null) return null;
        // This call must come first, since it also sets extendMappingList, which the prefix search
        // reads.
        Map<String, InnerMapping> map = this.getInnerMappingMap();
        InnerMapping mapping = map.get(name);
        if (mapping == null) {
            int len = name.length();
            // The list is sorted longest name first, so the most specific base wins; the length
            // check requires at least one character after the slash. With no matching base,
            // extendMappings gets null and returns an empty list, so the result is null.
            InnerMapping extendMapping = extendMappingList.stream().filter(m -> m.nameSlash.length() < len && name.indexOf(m.nameSlash) == 0).findFirst().orElse(null);
            List<InnerMapping> extendeds = this.extendMappings(localeContext, extendMapping, this.getMappingExtenders());
            mapping = extendeds.stream().filter(m -> m.name.equals(name)).findFirst().orElse(null);
        }
        if (mapping == null) {
            return null;
        } else {
            return new InnerMappingInfo(localeContext.getLocale(), mapping);
        }
    }

    @Override
    public List<MappingNode> getMappingNodes(LocaleContext localeContext) {
        return this.getMappingNodes(localeContext, null);
    }

    /**
     * Roles only filter which mappings become tree nodes; member sets are worked out from all
     * mappings before the filter, so they can name mappings the caller is not shown.
     */
    @Override
    public List<MappingNode> getMappingNodes(LocaleContext localeContext, String[] roles) {

        // Extendable bases are replaced by their expanded sub-mappings, so every name here is a
        // concrete entry.
        List<InnerMapping> list = this.createExtendInnerMappingList(localeContext);
        
        Map<String, Set<String>> mappingMembers = new HashMap<>();
        Map<String, InnerMapping> mappingMap = new HashMap<>();
        list.forEach(mapping -> {
            if (mappingMap.containsKey(mapping.name)) {
                // Names must be unique across base and extended mappings, or the whole tree build
                // fails.
                throw new IllegalStateException("Duplicate mapping name [" + mapping.name + "]");
            }
            mappingMembers.put(mapping.name, arrayToSet(mapping.members));
            mappingMap.put(mapping.name, mapping);
        });
        
        // Leadership is turned around into membership: if B names A as a leader, B is added to A's
        // members. Leader names that match no mapping are ignored.
        list.forEach(m -> {
            Set<String> leds = arrayToSet(m.leaders);
            if (leds != null) {
                leds.forEach(l -> {
                    Set<String> set = mappingMembers.get(l);
                    if (set != null) set.add(m.name);
                });
            }
        });

        // Members are closed transitively: if A has member B and B has member C, A ends up with
        // {B, C}. The shared box stops repeated visits, so member cycles end.
        Map<String, String[]> finalMembers = new HashMap<>();
        list.forEach(m -> {
            Set<String> box = new HashSet<>();
            appendMember(mappingMembers, m.name, box);
            finalMembers.put(m.name, box.toArray(new String[box.size()]));
        });
        
        if (roles != null && roles.length > 0) {
            Set<String> roleSet = new HashSet<>(Arrays.asList(roles));
            // A mapping is kept when it shares at least one role with the request; a mapping
            // without roles never matches a non-empty role list.
            list = list.stream().filter(m -> {
                Set rs = new HashSet<>(m.roleSet);
                rs.retainAll(roleSet);
                return !rs.isEmpty();
            }).collect(Collectors.toList());
        }

        // Sorting by the locale's collation before insertion gives sibling nodes in label order,
        // because addNodeItem appends children in the order it sees them; a missing label sorts as
        // an empty string.
        Collator collator = Collator.getInstance(localeContext.getLocale());
        Comparator<InnerMapping> c = new Comparator<InnerMapping>() {

            @Override
            public int compare(InnerMapping o1, InnerMapping o2) {
                String s1 = o1.label.getText(localeContext.getLocale());
                String s2 = o2.label.getText(localeContext.getLocale());
                s1 = s1 != null ? s1 : "";
                s2 = s2 != null ? s2 : "";
                return collator.compare(s1, s2);
            }
        };
        list.sort(c);
        MappingNode root = new MappingNode();
        root.setLabel("/");
        Iterator<InnerMapping> it = list.iterator();
        while (it.hasNext()) {
            InnerMapping act = it.next();
            String label = act.label.getText(localeContext.getLocale());
            // Mappings with no label in this locale, and followers, stay out of the tree, although
            // they can still appear in other nodes' member arrays.
            if (label == null) {
                continue;
            }
            if (act.follower) {
                continue;
            }
            if (label.startsWith("/")) {
                label = label.substring(1);
            }
            // A label "/Admin/Users/List" becomes the path ["Admin", "Users", "List"], one tree
            // level per segment.
            String[] labelArray = label.split("/");
            // trimlabel drops that many trailing segments: with 1, the path above becomes
            // ["Admin", "Users"] and the leaf is "Users". trimlabel must not be greater than the
            // number of segments; if it is equal, the array is empty and no node is added.
            if (act.trimlabel > 0) {
                String[] newLabels = new String[labelArray.length - act.trimlabel];
                System.arraycopy(labelArray, 0, newLabels, 0, newLabels.length);
                labelArray = newLabels;
            }
            String[] memberArray = finalMembers.get(act.name);
            addNodeItem(root, act, labelArray, memberArray, 0, "/");
        }
        return root.getItems();
    }
    
    /**
     * Descends one label segment per call, reusing a child whose label matches and otherwise
     * creating one. Only a node created at the last segment gets the mapping's name, members and
     * leaf flag; nodes created higher up stay as unnamed groups.
     */
    private void addNodeItem(MappingNode parent, InnerMapping act, String[] labels, String[] members, int idx, String fullName) {
        
        if (idx >= labels.length) {
            return;
        }
        fullName = "/".equals(fullName) ? labels[idx] : fullName + "/" + labels[idx];
        
        Iterator<MappingNode> it = parent.getItems().iterator();
        while (it.hasNext()) {
            MappingNode item = it.next();
            if (item.getLabel().equals(labels[idx])) {
                addNodeItem(item, act, labels, members, idx + 1, item.getName());
                return;
            }
        }
        MappingNode item = new MappingNode();
        item.setLabel(labels[idx]);
        if (idx == labels.length - 1) {
            item.setName(act.name);
            item.setMembers(members);
            item.setLeaf(true);
        }
        parent.getItems().add(item);
        addNodeItem(item, act, labels, members, idx + 1, fullName);
    }

    /**
     * Used per request with the resolved handler: the base mapping is cached per HandlerMethod,
     * and when it is extendable the request path selects a sub-mapping each time.
     */
    MappingInfo getMappingInfo(LocaleContext localeContext, HandlerMethod hm, String requestPath) {
        InnerMapping mapping = methodMappingMap.get(hm);
        if (mapping == null) {
            mapping = createInnerMapping(hm);
            synchronized (methodMappingMap) {
                methodMappingMap.put(hm, mapping);
            }
            // A handler without mapping data yields null here, and the lookup returns null as
            // well.
            if (mapping == null) {
                return null;
            }
        }
        if (mapping.extend > 0) {
            mapping = extendMapping(localeContext, mapping, hm, requestPath);
        }
        return new InnerMappingInfo(localeContext.getLocale(), mapping);
    }
    
    /**
     * An extendable mapping contributes only its expanded sub-mappings and not itself, so with no
     * extenders registered it drops out entirely.
     */
    private List<InnerMapping> createExtendInnerMappingList(LocaleContext localeContext){
        List<InnerMapping> list = new ArrayList<>();
        Collection<MappingExtender> mappingExtenders = this.getMappingExtenders();
        this.createInnerMappingList().forEach(mapping -> {
            if (mapping.extend > 0) {
                list.addAll(extendMappings(localeContext, mapping, mappingExtenders));
            } else {
                list.add(mapping);
            }
        });
        return list;
    }
    
    private InnerMapping extendMapping(LocaleContext localeContext, InnerMapping mapping, HandlerMethod hm, String requestPath) {
        if (mapping == null) {
            return null;
        }
        // The text of the request path after the base path, without its leading "/", is split on
        // "/". The first extend segments go to the extenders. With fewer segments, the base
        // mapping is returned unchanged.
        String[] pathParts = StringUtils.trimLeadingCharacter(requestPath.substring(mapping.path.length()), '/').split("/");
        // Example: base path "/report", extend 2 and request "/report/a/b/c" give the parts ["a",
        // "b", "c"], and the variables passed on are ["a", "b"]. requestPath must begin with
        // mapping.path for the substring to line up.
        if (pathParts.length >= mapping.extend) {
            InnerOriginalVariables innerVars = new InnerOriginalVariables();
            innerVars.innerMapping = mapping;
            innerVars.handlerMethod = hm;
            String[] vars = new String[mapping.extend];
            System.arraycopy(pathParts, 0, vars, 0, mapping.extend);
            innerVars.variables = vars;
            // Extenders are asked in list order, and the first non-null answer is used; if none
            // answers, the base mapping itself is returned.
            ExtendedMapping ext = getMappingExtenders().stream().map(e -> e.getMapping(localeContext, innerVars)).filter(m -> m != null).findFirst().orElse(null);
            if (ext != null) {
                mapping = createInnerMapping(mapping,ext);   
            }
        }
        return mapping;
    }
        
    /**
     * Every extender may add sub-mappings of the same base, and their results are concatenated in
     * extender order; a null list from an extender adds nothing.
     */
    private List<InnerMapping> extendMappings(LocaleContext localeContext, InnerMapping mapping, Collection<MappingExtender> mappingExtenders) {
        List<InnerMapping> list = new ArrayList<>();
        if (mapping == null  || mappingExtenders.isEmpty()) {
            return list;
        }
        InnerOriginalMapping original = new InnerOriginalMapping();
        original.innerMapping = mapping;        
        original.handlerMethod = mapping.handlerMethod;
        mappingExtenders.forEach(ext -> {
            List<ExtendedMapping> extendeds = ext.extendMapping(localeContext, original);
            if (extendeds == null) {
                return;
            }
            List<InnerMapping> exts = extendeds.stream().map(m -> createInnerMapping(mapping, m)).collect(Collectors.toList());
            list.addAll(exts);
        });
        return list;
    }
        
    /**
     * Built on first call from all handler methods. Concurrent first calls may each build a map,
     * and the last assignment wins; both are built from the same handler methods.
     */
    private Map<String, InnerMapping> getInnerMappingMap() {
        if (exactMappingMap != null){
            return exactMappingMap;
        }
        List<InnerMapping> extendList = new ArrayList<>();
        Map<String, InnerMapping> map = new HashMap<>();
        this.createInnerMappingList().stream().filter(m -> {
                if (m.extend > 0) {
                    extendList.add(m);
                    return false;
                }
                return true;
            }).forEach(m -> map.put(m.name, m));
         // Longest name first, so that a prefix match in getMappingInfo finds the deepest base
         // before a shorter one that is also a prefix.
         Comparator<InnerMapping> comparator = new Comparator<InnerMapping>() {
            @Override
            public int compare(InnerMapping o1, InnerMapping o2) {
                return Integer.compare(o2.name.length(), o1.name.length());
            }
        };
        extendList.sort(comparator);
        synchronized (methodMappingMap) {
            // exactMappingMap is set last, so that a thread that sees it set also sees the list.
            this.extendMappingList = extendList;
            this.exactMappingMap = map;
        }
        return exactMappingMap;
    }
    
    /**
     * Walks every registered handler method and resolves the bean so that extractors and
     * generators see a concrete handler; handlers without mapping data are skipped.
     */
    private List<InnerMapping> createInnerMappingList() {
        List<InnerMapping> list = new ArrayList<>();
        getRequestMappingHandlerMapping().getHandlerMethods().entrySet().forEach(en -> {
            HandlerMethod method = en.getValue().createWithResolvedBean();
            InnerMapping mapping = createInnerMapping(method);
            if (mapping == null) {
                return;
            }
            list.add(mapping);
        });
        return list;
    }

    private InnerMapping createInnerMapping(HandlerMethod hm) {

        // Controller and method annotations are read separately; their paths are joined,
        // controller first.
        MethodAndPath ctrlMethodAndPath = getMethodAndPath(c -> hm.getBeanType().getAnnotation(c));
        MethodAndPath methodMethodAndPath = getMethodAndPath(c -> hm.getMethod().getAnnotation(c));

        // Without any request-mapping annotation on either level, the handler gets no mapping.
        if (ctrlMethodAndPath.path == null && methodMethodAndPath.path == null) {
            return null;
        }
        
        InnerMapping am = new InnerMapping();
        am.handlerMethod = hm;
        String path = Arrays.asList(ctrlMethodAndPath.path, methodMethodAndPath.path).stream().filter(p -> p != null).collect(Collectors.joining());
        // The path is cut before its first template variable, dropping the slash in front of it:
        // "/user/{id}/edit" has "{" at index 6, so the path becomes "/user". A path that starts
        // with "{" is kept whole.
        int i = path.indexOf("{");
        if (i > 0) {
            am.path = path.substring(0, i - 1);
        } else {
            am.path = path;
        }
        
        if (mappingNameGenerator != null) {
            am.name = mappingNameGenerator.buildMappingName(hm); 
        } else {
            am.name = am.path;
        }

        // A MappingDesc on the method takes precedence; without it, metadata from an extractor is
        // used, and if no extractor answers, the handler is left out.
        MappingDesc methodDesc = hm.getMethod().getAnnotation(MappingDesc.class);
        if (methodDesc == null) {
            MappingMetadata meta = extractMappingMetadata(hm);
            if (meta == null) return null;
            // Joining with a null prefix only normalizes the label's slashes for each locale.
            am.label = concatLabel(null, meta.getLabel());
            am.trimlabel = meta.getTrimlabel();
            am.setRoleArray(meta.getRole() != null ? meta.getRole() : EMPTY_STRING_ARRAY);
            am.members = meta.getMembers() != null ? meta.getMembers() : EMPTY_STRING_ARRAY;
            am.leaders = meta.getLeader() != null ? meta.getLeader() : EMPTY_STRING_ARRAY;
            am.follower = meta.isFollower();
            am.extend = meta.getExtend();
            if (am.extend > 0) {
                 am.nameSlash = am.name + "/";
            }
            return am;
        }
        
        ControllerDesc ctrlDesc = hm.getBeanType().getAnnotation(ControllerDesc.class);
        am.label = concatLabel(FormUtils.parseI18NTexts(ctrlDesc != null ? ctrlDesc.label() : null), FormUtils.parseI18NTexts(methodDesc.label()));
        am.trimlabel = methodDesc.trimlabel();
        // Method roles replace controller roles; controller roles are used only when the method
        // lists none.
        if (methodDesc.role().length > 0) {
            am.setRoleArray(methodDesc.role());
        } else if (ctrlDesc != null) {
            am.setRoleArray(ctrlDesc.role());
        }
        // Entries beginning with "!" are made relative to the controller path, as in prependPath.
        am.members = prependPath(ctrlMethodAndPath.path, methodDesc.members());
        am.follower = methodDesc.follower();
        am.extend = methodDesc.extend();
        if (am.extend > 0) {
            am.nameSlash = am.name + "/";
        }
        // Method leaders come first, then the controller's leaders, which are copied as written
        // without the "!" expansion.
        String[] leaders = prependPath(ctrlMethodAndPath.path, methodDesc.leader());
        if (ctrlDesc != null && ctrlDesc.leader().length > 0) {
            String[] methodLeaders = leaders;
            int leaderSize = methodLeaders.length;
            leaders = new String[leaderSize + ctrlDesc.leader().length];
            System.arraycopy(methodLeaders, 0, leaders, 0, leaderSize);
            System.arraycopy(ctrlDesc.leader(), 0, leaders, leaderSize, ctrlDesc.leader().length);
        }
        am.leaders = leaders;
        return am;
    }
    
    private MappingMetadata extractMappingMetadata(HandlerMethod handlerMethod) {
        return this.getMappingMetadataExtractors().stream()
                .map(m -> m.extractMappingMetadata(handlerMethod))
                .filter(m -> m != null).findFirst().orElse(null);
    }

    /**
     * Builds a sub-mapping: the name gets the sub-name appended ("/report" + "sales" gives
     * "/report/sales"), the label gets the sub-label appended, and path, handler and roles are
     * inherited. extend stays 0 and leaders stay empty, so a sub-mapping is never extended again.
     */
    private InnerMapping createInnerMapping(InnerMapping old, ExtendedMapping em) {
        InnerMapping mapping = new InnerMapping();
        mapping.name = old.name + slashStr(em.getSubname());
        mapping.path = old.path;
        mapping.handlerMethod = old.handlerMethod;
        mapping.label = concatLabel(old.label, FormUtils.parseI18NTexts(em.getSublabel()));
        mapping.trimlabel = em.getTrimlabel();
        mapping.setRoleArray(old.role);
        mapping.members = em.getMembers();
        mapping.follower = em.isFollower();
        return mapping;
    }

    /**
     * Each annotation type maps to the HTTP method it implies; null for RequestMapping means the
     * method is read from its "method" attribute.
     */
    private Map<Class, RequestMethod> mappingAnnotations = new HashMap() {
        {
            put(RequestMapping.class, null);
            put(GetMapping.class, RequestMethod.GET);
            put(PutMapping.class, RequestMethod.PUT);
            put(PostMapping.class, RequestMethod.POST);
            put(DeleteMapping.class, RequestMethod.DELETE);
            put(PatchMapping.class, RequestMethod.PATCH);
        }
    };

    /**
     * Returns the first of these annotations that is present and has a "value" attribute, taking
     * only the first path value, normalized by slashStr. HashMap order is unspecified, so when
     * several are present, which one is used is not fixed. A null path means no annotation was
     * found.
     */
    private MethodAndPath getMethodAndPath(Function<Class, Annotation> get) {
        Iterator<Map.Entry<Class, RequestMethod>> it = mappingAnnotations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Class, RequestMethod> entry = it.next();
            Annotation ann = get.apply(entry.getKey());
            if (ann == null) {
                continue;
            }
            Map<String, Object> attrs = AnnotationUtils.getAnnotationAttributes(ann);
            if (attrs.containsKey("value")) {
                RequestMethod method = entry.getValue();
                if (method == null) {
                    RequestMethod[] methods = (RequestMethod[]) attrs.get("method");
                    if (methods.length > 0) {
                        method = methods[0];
                    }
                }
                String path = "";
                String[] value = (String[]) attrs.get("value");
                // An empty value still gives the non-null path "", so an annotation without a path
                // still counts as a mapping.
                if (value.length > 0) {
                    path = slashStr(value[0]);
                }
                return new MethodAndPath(method,path);
            }
        }
        return new MethodAndPath(null, null);
    }

    /**
     * Depth-first walk in which box is both the result and the visited set; a member already in
     * box is not visited again.
     */
    private void appendMember(Map<String, Set<String>> mappingMembers, String mapping, Set<String> box) {
        Set<String> mems = mappingMembers.get(mapping);
        if (mems == null) {
            return;
        }
        mems.forEach(m -> {
            if (box.contains(m)) {
                return;
            }
            box.add(m);
            appendMember(mappingMembers, m, box);
        });
    }

    /**
     * Ensures one leading slash and removes one trailing slash: "a/" and "/a" both give "/a", and
     * "" gives "/". Null passes through.
     */
    private String slashStr(String str) {
        if (str == null) {
            return str;
        }
        if (str.endsWith("/")) {
            str = str.substring(0, str.length() - 1);
        }
        if (str.startsWith("/")) {
            return str;
        } else {
            return "/" + str;
        }
    }

    /**
     * Example: base "/user" and "!list" or "!/list/" both give "/user/list"; entries without "!"
     * stay as they are. The array is changed in place and returned.
     */
    private String[] prependPath(String base, String[] paths) {
        if (paths == null) {
            return EMPTY_STRING_ARRAY;
        }
        if (base == null) {
            return paths;
        }
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path.startsWith("!")) {
                paths[i] = base + slashStr(path.substring(1));
            }
        }
        return paths;
    }

    /**
     * Each locale of label2 keeps its text, prefixed by label1's text for that same locale:
     * "Admin" and "Users" give "/Admin/Users". Locales present only in label1 are dropped, and a
     * null label2 gives an empty label.
     */
    private I18NTexts concatLabel(I18NTexts label1, I18NTexts label2) {
        if (label2 == null) {
            return new I18NTexts();
        }
        I18NTexts newI18 = new I18NTexts();
        label2.getLocales().forEach(l -> {
            String mapText = slashStr(label2.getText(l));
            String ctrlText = label1 == null ? null : slashStr(label1.getText(l));
            newI18.put(new I18NText(l, ctrlText != null ? ctrlText + mapText : mapText));
        });
        return newI18;
    }

    /**
     * Always returns a new mutable set, empty for null or empty input, because callers add to it
     * later.
     */
    private Set<String> arrayToSet(String[] str) {
        Set<String> set = new HashSet<>();
        if (str == null || str.length == 0){
            return set;
        }
        for (int i = 0, len = str.length; i < len; i++) {
            set.add(str[i]);
        }
        return set;
    }

    /**
     * One named mapping. nameSlash is set only when extend > 0 and is the name plus "/", used for
     * prefix matching.
     */
    static class InnerMapping {

        String name;
        String nameSlash;
        String path;
        HandlerMethod handlerMethod;
        I18NTexts label = new I18NTexts();
        int trimlabel;
        
        String[] role = EMPTY_STRING_ARRAY;
        Set<String> roleSet = Collections.EMPTY_SET;
        String[] members = EMPTY_STRING_ARRAY;
        String[] leaders = EMPTY_STRING_ARRAY;
        boolean follower = false;        
        int extend;
        
        /**
         * Keeps role and roleSet consistent; roleSet is an unmodifiable copy used for role
         * filtering and exposed through MappingInfo.
         */
        private void setRoleArray(String[] role) {
            if (role == null || role.length == 0) {
                this.role = EMPTY_STRING_ARRAY;
            } else {
                this.role = role;
            }
            this.roleSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(this.role)));            
        }

    }
    
    /**
     * Exposes a mapping with the locale of the lookup, which getLabel() uses unless another locale
     * is given.
     */
    static class InnerMappingInfo implements MappingInfo{

        Locale locale;
        InnerMapping innerMapping;

        public InnerMappingInfo(Locale locale, InnerMapping innerMapping) {
            this.locale = locale;
            this.innerMapping = innerMapping;
        }
        
        @Override
        public String getName() {
            return innerMapping.name;
        }

        @Override
        public String getLabel() {
            return getLabel(locale);
        }

        @Override
        public String getLabel(Locale locale) {
            return innerMapping.label.getText(locale);
        }

        @Override
        public Set<String> getRoles() {
            return innerMapping.roleSet;
        }   
    }

    /**
     * Result of reading one request-mapping annotation.
     */
    static class MethodAndPath {

        RequestMethod method;
        String path;

        public MethodAndPath(RequestMethod method, String path) {
            this.method = method;
            this.path = path;
        }
    }
    
    /**
     * Handed to extenders so they can list every sub-mapping of an extendable base.
     */
    static class InnerOriginalMapping implements OriginalMapping {
        InnerMapping innerMapping;
        HandlerMethod handlerMethod;
        
        @Override
        public String getBaseName() {
            return innerMapping.name;
        }

        @Override
        public HandlerMethod getHandlerMethod() {
            return handlerMethod;
        }
    }
    
    /**
     * Handed to extenders during a request, carrying the first extend path segments after the base
     * path.
     */
    static class InnerOriginalVariables implements OriginalVariables {

        InnerMapping innerMapping;
        String[] variables;
        HandlerMethod handlerMethod;

        @Override
        public String getBaseName() {
            return innerMapping.name;
        }

        @Override
        public String[] getVariables() {
            return variables;
        }

        @Override
        public HandlerMethod getHandlerMethod() {
            return this.handlerMethod;
        }
    }

}
