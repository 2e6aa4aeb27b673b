/*
 * Runs against the Cassandra keyspace that the test server connects to, and checks that an
 * encrypted config file decrypts to its plain copy.
 */
package com.hh.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hh.test.TestServer;
import com.hh.util.EncryptDecryptUtils;
import com.hh.util.FileUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CassandraConnectorTest {

    @Test
    void startRegistersConnectorThatQueriesWithAndWithoutParameters() throws Exception {
        // Starting the server registers the Cassandra connector, because config/Cassandra.conf
        // exists in the run directory.
        TestServer.start();
        DatabaseConnector db = DatabaseConnector.getInstance();
        db.executeData("CREATE TABLE IF NOT EXISTS items (id int PRIMARY KEY, name text)");
        // A Cassandra INSERT replaces a row with the same key, so a rerun still leaves exactly
        // rows 1 and 2.
        db.executeData("INSERT INTO items (id, name) VALUES (?, ?)", Arrays.asList(1, "one"));
        db.executeData("INSERT INTO items (id, name) VALUES (?, ?)", Arrays.asList(2, "two"));
        assertEquals(2, db.queryData("SELECT * FROM items").size());
        Map row = new HashMap();
        row.put("id", 2);
        row.put("name", "two");
        // Each row comes back as a map from column name to value.
        assertEquals(List.of(row), db.queryData("SELECT id, name FROM items WHERE id = ?", Arrays.asList(2)));
        // This connector does not offer the list form of query.
        assertThrows(UnsupportedOperationException.class, () -> db.queryDataToList("SELECT * FROM items"));
    }

    /**
     * Cassandra.conf.enc was made from Cassandra.conf by the README's openssl line.
     */
    @Test
    void decryptFileReadsWhatOpensslEncrypted() throws Exception {
        String plain = new FileUtils().readFileToString("config/Cassandra.conf", "UTF-8");
        assertEquals(plain, new EncryptDecryptUtils().decryptFile("config/Cassandra.conf.enc"));
    }
}
