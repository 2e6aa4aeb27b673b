/*
 * Connects to a Cassandra cluster and runs queries through one session bound to a keyspace. The
 * constructor parses config/Cassandra.conf, decrypting it first when EncryptDatabase is "true",
 * builds a pooled Cluster and opens the session that every query method reuses. getInstance lazily
 * creates one shared connector. Results become lists of column-name maps, and parameterized calls
 * prepare and bind a statement each time.
 */
package com.hh.database;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.hh.util.EncryptDecryptUtils;
import com.hh.util.FileUtils;
import com.hh.util.ResourceBundleUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraConnector extends DatabaseConnector {

    public static final Logger logger = LoggerFactory.getLogger(CassandraConnector.class);
    /**
     * One-element arrays; the constructor fills slot 0 and each query method reads it.
     */
    public Cluster[] cluster = new Cluster[1];
    public Session[] session = new Session[1];

    public CassandraConnector() throws UnsupportedEncodingException, IOException {
        // The path follows the JVM's working directory, e.g. /opt/app/config/Cassandra.conf when
        // started from /opt/app.
        String CASSANDRA_CONFIG_PATH = System.getProperty("user.dir") + File.separator + "config" + File.separator;
        String host = "", port = "", user = "", password = "", keyspace = "",
                maxConnection = "", cpuCore = "";
        String encrypt = ResourceBundleUtils.getConfig("EncryptDatabase");
        String filePath = CASSANDRA_CONFIG_PATH + "Cassandra.conf";
        File cassandraConfigFile = new File(filePath);
        // If the file is missing every setting stays empty, so the parseInt calls below throw
        // NumberFormatException and construction fails.
        if (cassandraConfigFile.exists()) {
            String decryptString = "";
            if (encrypt != null && encrypt.equals("true")) {
                EncryptDecryptUtils edUtils = new EncryptDecryptUtils();
                decryptString = edUtils.decryptFile(filePath);
            } else {
                FileUtils fu = new FileUtils();
                decryptString = fu.readFileToString(filePath, "UTF-8");
            }
            String[] properties = decryptString.split("\r?\n");
            for (String property : properties) {
                // Skips blank lines, lines whose trimmed text starts with #, and lines without =.
                if (property != null && (!property.trim().isEmpty())
                        && property.trim().charAt(0) != '#' && property.contains("=")) {
                    // Splitting at the first = keeps later ones in the value, e.g. password=a=b
                    // gives a=b. Keys must match exactly, without surrounding spaces, and a
                    // repeated key keeps its last value.
                    String[] arrInformation = property.split("=", 2);
                    if (arrInformation.length == 2) {
                        if (arrInformation[0].equals("host")) {
                            host = arrInformation[1];
                        }
                        if (arrInformation[0].equals("port")) {
                            port = arrInformation[1];
                        }
                        if (arrInformation[0].equals("user")) {
                            user = arrInformation[1];
                        }
                        if (arrInformation[0].equals("password")) {
                            password = arrInformation[1];
                        }
                        if (arrInformation[0].equals("keyspace")) {
                            keyspace = arrInformation[1];
                        }
                        if (arrInformation[0].equals("maxConnection")) {
                            maxConnection = arrInformation[1];
                        }
                        if (arrInformation[0].equals("cpuCore")) {
                            cpuCore = arrInformation[1];
                        }
                    }
                }
            }
        }
        PoolingOptions poolingOptions = new PoolingOptions();
        // cpuCore is the core and maxConnection the maximum connection count per host, applied
        // alike to local and remote hosts; cpuCore=4 and maxConnection=8 allow 4 to 8 connections
        // to each host.
        poolingOptions
                .setConnectionsPerHost(HostDistance.LOCAL, Integer.parseInt(cpuCore), Integer.parseInt(maxConnection))
                .setConnectionsPerHost(HostDistance.REMOTE, Integer.parseInt(cpuCore), Integer.parseInt(maxConnection));

        cluster[0] = Cluster.builder().addContactPoint(host).withPort(Integer.parseInt(port)).withCredentials(user, password).withPoolingOptions(poolingOptions).build();
        try {
            // Binding the session to the keyspace lets queries name tables without a keyspace
            // prefix.
            session[0] = cluster[0].connect(keyspace);
        } catch (RuntimeException ex) {
            // Closing the cluster on a failed connect releases its driver resources before the
            // exception propagates.
            cluster[0].close();
            throw ex;
        }

        System.out.println("Khoi tao xong cac Cassandra Cluster");
    }

    private static CassandraConnector datasource;

    /**
     * Synchronized so concurrent first calls build one connector. A construction failure is logged
     * and null returned; datasource stays null, so the next call tries again. This instance is
     * separate from DatabaseConnector.getInstance, which returns only what setConnector stored.
     */
    public static synchronized CassandraConnector getInstance() {
        try {
            if (datasource == null) {
                datasource = new CassandraConnector();
                return datasource;
            } else {
                return datasource;
            }
        } catch (Exception ex) {
            logger.error("C3p0 error: ", ex);
            return null;
        }
    }

    /**
     * Iterating the ResultSet reads every row, the driver fetching further pages as needed. Each
     * row becomes a map from column name to value; if two columns share a name, the later one
     * wins. An empty result gives an empty list.
     */
    public List<Map> convertResultSetToList(ResultSet rs) {
        List<Map> lstResult = new ArrayList<>();
        for (Row row : rs) {
            Map item = new HashMap();
            List<ColumnDefinitions.Definition> lstColumn = row.getColumnDefinitions().asList();
            for (int i = 0; i < lstColumn.size(); i++) {
                ColumnDefinitions.Definition d = lstColumn.get(i);
                item.put(d.getName(), row.getObject(d.getName()));
            }
            lstResult.add(item);
        }
        return lstResult;
    }

    public ResultSet queryRSData(String query) {
        return session[0].execute(query);
    }

    @Override
    public List<Map> queryData(String query) throws SQLException {
        ResultSet rs = queryRSData(query);
        return convertResultSetToList(rs);
    }

    public ResultSet queryRSData(String query, List parameters) {
        // The statement is prepared anew on every call before binding.
        PreparedStatement statement = session[0].prepare(query);
        BoundStatement boundStatement = new BoundStatement(statement);
        // bind all values at once, in order of the statement's markers
        boundStatement.bind(parameters.toArray());
        return session[0].execute(boundStatement);
    }

    @Override
    public List<Map> queryData(String query, List parameters) throws SQLException {
        ResultSet rs = queryRSData(query, parameters);
        return convertResultSetToList(rs);
    }

    @Override
    public void executeData(String query) throws SQLException {
        // Runs the text as given, with no bound values and the result discarded.
        session[0].execute(query);
    }

    @Override
    public void executeData(String query, List parameters) throws SQLException {
        // Same prepare-and-bind steps as the parameterized queryRSData, but the result is
        // discarded.
        PreparedStatement statement = session[0].prepare(query);
        BoundStatement boundStatement = new BoundStatement(statement);
        // bind all values at once, in order of the statement's markers
        boundStatement.bind(parameters.toArray());
        session[0].execute(boundStatement);
    }

    @Override
    public List<List> queryDataToList(String query) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<List> queryDataToList(String query, List parameters) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
