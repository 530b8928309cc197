/*
 * Stand-in for the bus server (not the real server): the state it answers from, read from a plain
 * data file at start and kept in memory while it runs.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInData {

    public static class User {
        public String name, group, password;
    }

    public static class Schema {
        public int id;
        public String name;
    }

    public static class Project {
        public int id, schemaId;
        public String name, state, config;
        public boolean removed;
    }

    public static class BusinessUser {
        public String name, password;
        public String[] groups, roles;
    }

    public static class Function {
        public String name, returnType, category, description;
        public final List<String[]> arguments = new ArrayList<>();
    }

    /** A project element; its source is kept in memory once read, and replaced by a redeploy. */
    public static class Element {
        public int projectId;
        public String type, name, source;
        public boolean granted;
        public int revision = 1;
    }

    public String serverName;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Schema> schemas = new LinkedHashMap<>();
    public final Map<Integer, Project> projects = new LinkedHashMap<>();
    public final List<Function> functions = new ArrayList<>();
    public final Map<String, BusinessUser> businessUsers = new LinkedHashMap<>();
    /** Hosted services by name, each with the kind of work it does (only "echo" is known). */
    public final Map<String, String> services = new LinkedHashMap<>();
    public final List<Element> elements = new ArrayList<>();

    /** Reads records of the form {@code kind|field|field...}; '#' starts a comment line. */
    public static StandInData load(Path file) throws IOException {
        StandInData data = new StandInData();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "server":
                    data.serverName = f[1];
                    break;
                case "user":
                    User u = new User();
                    u.name = f[1];
                    u.group = f[2];
                    u.password = f[3];
                    data.users.put(u.name, u);
                    break;
                case "schema":
                    Schema s = new Schema();
                    s.id = Integer.parseInt(f[1]);
                    s.name = f[2];
                    data.schemas.put(s.id, s);
                    break;
                case "project":
                    Project p = new Project();
                    p.id = Integer.parseInt(f[1]);
                    p.name = f[2];
                    p.schemaId = Integer.parseInt(f[3]);
                    p.state = f[4];
                    p.config = f[5].replace("\\n", "\n");
                    p.removed = f.length > 6 && "removed".equals(f[6]);
                    data.projects.put(p.id, p);
                    break;
                case "businessuser":
                    BusinessUser b = new BusinessUser();
                    b.name = f[1];
                    b.password = f[2];
                    b.groups = f[3].split(",");
                    b.roles = f[4].split(",");
                    data.businessUsers.put(b.name, b);
                    break;
                case "service":
                    data.services.put(f[1], f[2]);
                    break;
                case "function":
                    Function fn = new Function();
                    fn.name = f[1];
                    fn.returnType = f[2];
                    fn.category = f[3];
                    fn.description = f[4];
                    for (String arg : f[5].split(",")) {
                        fn.arguments.add(arg.trim().split(" "));
                    }
                    data.functions.add(fn);
                    break;
                case "element":
                    Element e = new Element();
                    e.projectId = Integer.parseInt(f[1]);
                    e.type = f[2];
                    e.name = f[3];
                    e.granted = "granted".equals(f[4]);
                    e.source = new String(Files.readAllBytes(file.resolveSibling(
                            Paths.get("elements", f[1], e.name + "." + e.type + ".xml"))), StandardCharsets.UTF_8);
                    data.elements.add(e);
                    break;
                default:
                    throw new IOException("Unknown record '" + f[0] + "' in " + file);
            }
        }
        return data;
    }

    public List<Project> projectsOf(int schemaId) {
        List<Project> list = new ArrayList<>();
        for (Project p : projects.values()) {
            if (p.schemaId == schemaId && !p.removed) {
                list.add(p);
            }
        }
        return list;
    }

    /** The project addressed as SCHEMA/PROJECT, or null. */
    public Project project(String folderAndName) {
        for (Project p : projects.values()) {
            if ((schemas.get(p.schemaId).name + "/" + p.name).equals(folderAndName)) {
                return p;
            }
        }
        return null;
    }

    public Element element(int projectId, String type, String name) {
        for (Element e : elements) {
            if (e.projectId == projectId && e.type.equals(type) && e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
