/*
 * Checks how a server configuration is split into one Properties for the server followed by one
 * Properties per listed container, in list order. A key prefixed with a listed container name
 * moves into that container's set without the prefix, and that set gets name equal to the
 * container. Prefixes that name no listed container are dropped. List values such as jarFiles
 * become String arrays.
 */
package com.ibm.ejs.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileProcessorTest {

    @Test
    void splitsServerFileIntoServerAndContainerProperties(@TempDir File dir) throws Exception {
        File f = new File(dir, "server.properties");
        FileWriter w = new FileWriter(f);
        // c9 is not in the containers list, so its dbUrl must land nowhere; "c1, c2" has a space
        // after the comma, which the split has to trim.
        w.write("name=s1\nbootstrapPort=9100\ncontainers=c1, c2\n"
            + "c1.dbUrl=jdbc:h2:mem:c1\nc1.jarFiles=a.jar, b.jar\nc1.HelloHome.exclusivePersistentStore=true\n"
            + "c2.cacheSize=5\nc9.dbUrl=dropped\n");
        w.close();

        Properties[] p = ConfigFileProcessor.process(
            ConfigFileProcessor.getServerProps(new String[] { "-file", f.getPath() }));

        assertEquals(3, p.length);
        assertEquals("9100", p[0].get("bootstrapPort"));
        assertNull(p[0].get("c1.dbUrl"));
        assertEquals("c1", p[1].get("name"));
        assertEquals("jdbc:h2:mem:c1", p[1].get("dbUrl"));
        assertEquals("true", p[1].get("HelloHome.exclusivePersistentStore"));
        assertArrayEquals(new String[] { "a.jar", "b.jar" }, (String[]) p[1].get("jarFiles"));
        assertEquals("c2", p[2].get("name"));
        assertEquals("5", p[2].get("cacheSize"));
        // Containers do not share keys: c2 gets no dbUrl from c1.
        assertNull(p[2].get("dbUrl"));
    }

    @Test
    void withoutContainersTheServerPropertiesAreKept() throws Exception {
        Properties config = new Properties();
        config.put("name", "s1");
        config.put("dbUrl", "jdbc:h2:mem:ns");
        config.put("c1.dbUrl", "dropped");
        Properties[] p = ConfigFileProcessor.process(config);
        assertEquals(1, p.length);
        assertEquals("jdbc:h2:mem:ns", p[0].get("dbUrl"));
        // With no containers key, only the server set comes back and the prefixed c1.dbUrl is
        // removed, leaving name and dbUrl, hence size 2.
        assertEquals(2, p[0].size());
    }

    @Test
    void aServerWithoutNameIsRefused() {
        // name is required even when the configuration is otherwise empty.
        assertThrows(InitializationException.class, () -> ConfigFileProcessor.process(new Properties()));
    }
}
