/*
 * Calls the backend's interface endpoints over HTTP and checks the results in the database through
 * Backend's query helpers. Readers get a station and return JSON arrays, which are compared with
 * the sample plant. Each writer gets a data array and must add exactly one IDOC status row for its
 * interface number, plus target rows tagged with plant P100 and company C1000. Further tests cover
 * the per-machine event stream, 400 answers for a missing station or plant, rollback of a whole
 * batch when one item fails, and the JSON error while the database is stopped. All tests share one
 * live database, so they compare counts before and after instead of expecting empty tables.
 */
package com.prilerix;

import static com.prilerix.Backend.count;
import static com.prilerix.Backend.post;
import static com.prilerix.Backend.run;
import static com.prilerix.Backend.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The interface endpoints over HTTP, on the sample plant of the Oracle stand-in. */
class InterfaceIT {
    /**
     * The request body of every reader call; ST-100 belongs to the sample plant.
     */
    private static final String STATION = "{\"station\":\"ST-100\"}";

    /**
     * Fails on any status other than 200, with the body as the message, before parsing the body as
     * an array.
     */
    private static JSONArray rows(String path) throws Exception {
        HttpResponse<String> response = post(path, STATION);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONArray(response.body());
    }

    /** Posts a writer's body and returns the IDOC status id it wrote for the interface number. */
    private static long write(String path, int interfaceNo, String data) throws Exception {
        // Counting this interface number's rows before and after makes rows left by other tests
        // irrelevant; exactly one new row shows that the call wrote one IDOC, however many items
        // data holds.
        long before = count("SELECT COUNT(*) FROM tran.tran_idocstatus WHERE content_type = ?", interfaceNo);
        HttpResponse<String> response = post(path, "{\"station\":\"ST-100\",\"data\":" + data + "}");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("ok", new JSONObject(response.body()).getString("status"));
        assertEquals(before + 1, count("SELECT COUNT(*) FROM tran.tran_idocstatus WHERE content_type = ?", interfaceNo));
        // The highest id for the interface number is taken as the row this call wrote.
        return count("SELECT MAX(id) FROM tran.tran_idocstatus WHERE content_type = ?", interfaceNo);
    }

    /** Checks that the table holds that many rows of the IDOC, each with the sample plant's plant and company number. */
    private static void assertPlantAndCompany(long rows, String table, long idoc) throws Exception {
        // The table name is concatenated into the SQL because it cannot be a bind parameter; only
        // the IDOC id is bound.
        assertEquals(rows, count("SELECT COUNT(*) FROM tran." + table
                + " WHERE idoc_id = ? AND plant_no = 'P100' AND company_no = 'C1000'", idoc), table);
    }

    @Test
    void getStationsReturnsTreeOfLineMachineGroupStation() throws Exception {
        JSONArray tree = rows("getStations");
        assertEquals(1, tree.length());
        JSONObject line = tree.getJSONObject(0);
        assertEquals("L01", line.getString("id"));
        // Stations sit under the children of a machine group, which itself sits under the children
        // of the line.
        JSONObject group = line.getJSONArray("children").getJSONObject(0);
        assertEquals("MG01", group.getString("id"));
        JSONArray stations = group.getJSONArray("children");
        assertEquals(3, stations.length());
        assertEquals("ST-100", stations.getJSONObject(0).getString("id"));
        assertEquals("Bestueckautomat 1", stations.getJSONObject(0).getString("text"));
    }

    @Test
    void getStationExportReturnsFlatList() throws Exception {
        JSONArray list = rows("getStationExport");
        // The same three stations as in the tree, but as one flat row each, carrying the line,
        // machine group and station numbers.
        assertEquals(3, list.length());
        JSONObject row = list.getJSONObject(0);
        assertEquals("L01", row.getString("line_nr"));
        assertEquals("MG01", row.getString("ma_grp_nr"));
        assertTrue(row.getString("kap_nr").startsWith("ST-"));
    }

    @Test
    void getStationConfigReturnsCodesWithChanger() throws Exception {
        JSONArray config = rows("getStationConfig");
        assertEquals(2, config.length());
        for (int i = 0; i < config.length(); i++) {
            assertEquals("admin", config.getJSONObject(i).getString("changedby"));
        }
        // The order of the two config rows is not fixed, so the row with code_nr 1 is picked by
        // index, 0 if it comes first and 1 otherwise, and its value must be R-17.
        assertEquals("R-17", config.getJSONObject(config.getJSONObject(0).getInt("code_nr") == 1 ? 0 : 1)
                .getString("code_wert"));
    }

    @Test
    void setStationConfigInsertsUpdatesDeletes() throws Exception {
        try (Connection c = Backend.database(); Statement st = c.createStatement()) {
            // Seeds entries 1 and 2 under code 1003, which the assertions below read as ST-300's
            // configuration, both changed by user 501.
            st.executeUpdate("INSERT INTO bde.txt_konfig VALUES (1003, 1, 'Modus', 'alt', SYSDATE, SYSDATE, 501)");
            st.executeUpdate("INSERT INTO bde.txt_konfig VALUES (1003, 2, 'Weg', 'weg', SYSDATE, SYSDATE, 501)");
        }
        // Sending code_nr 1 with a new value, code_nr 3 as a new entry and leaving out 2 exercises
        // update, insert and delete in one call, made by user 502.
        HttpResponse<String> response = post("setStationConfig", "{\"station\":\"ST-300\",\"persID\":\"502\",\"data\":["
                + "{\"code_nr\":1,\"code_wert\":\"neu\",\"description\":\"Modus\",\"timestamp\":\"2026-01-05 08:00:00\"},"
                + "{\"code_nr\":3,\"code_wert\":\"dazu\",\"description\":\"Licht\",\"timestamp\":\"2026-02-01 10:00:00\"}]}");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject werk = new JSONObject(response.body()).getJSONObject("werk_data");
        // The answer also carries the station's plant: internal number 100, external P100.
        assertEquals("100", werk.getString("werk_nr"));
        assertEquals("P100", werk.getString("ext_werk_nr"));
        assertEquals("neu", scalar("SELECT code_wert FROM bde.txt_konfig WHERE code = 1003 AND code_nr = 1"));
        // The updated row records the posting user 502 in place of the seeding user 501.
        assertEquals(502, count("SELECT user_id FROM bde.txt_konfig WHERE code = 1003 AND code_nr = 1"));
        // Entry 2 was missing from the posted list, so it must be deleted.
        assertEquals(0, count("SELECT COUNT(*) FROM bde.txt_konfig WHERE code = 1003 AND code_nr = 2"));
        assertEquals("Licht", scalar("SELECT code_bez FROM bde.txt_konfig WHERE code = 1003 AND code_nr = 3"));
    }

    @Test
    void getUsersReturnsPlantPersonnel() throws Exception {
        JSONArray users = rows("getUsers");
        assertEquals(3, users.length());
        assertTrue(users.toString().contains("\"user_id\":\"designer\""));
        assertTrue(users.toString().contains("\"user_firstname\":\"Anna\""));
    }

    @Test
    void getERPGroupsReturnsGroupsOfPlantStations() throws Exception {
        JSONArray groups = rows("getERPGroups");
        assertEquals(2, groups.length());
        assertEquals("ERP-A", groups.getJSONObject(0).getString("erp_grp_nr"));
        assertEquals("ST-100", groups.getJSONObject(0).getString("kap_nr"));
        assertEquals("ERP-B", groups.getJSONObject(1).getString("erp_grp_nr"));
    }

    @Test
    void getContactReturnsArticlesWithManufacturers() throws Exception {
        JSONArray contacts = rows("getContact");
        assertEquals(2, contacts.length());
        assertTrue(contacts.toString().contains("\"contact_code\":\"C-01\""));
        assertTrue(contacts.toString().contains("\"part_ext\":\"H-2000\""));
    }

    @Test
    void importUserWritesTranUsers() throws Exception {
        // The second item uses upper-case keys, so the writer must accept keys in either case;
        // it-u2 gets client_no 01 although the item gives none.
        long idoc = write("importUser", 22, "[{\"user_id\":\"it-u1\",\"user_name\":\"Muster\",\"user_state\":1},"
                + "{\"USER_ID\":\"it-u2\",\"USER_NAME\":\"Beispiel\",\"GENDER\":\"W\"}]");
        assertPlantAndCompany(2, "tran_user", idoc);
        assertEquals("01", scalar("SELECT client_no FROM tran.tran_user WHERE user_id = 'it-u2'"));
        assertEquals("Beispiel", scalar("SELECT user_name FROM tran.tran_user WHERE user_id = 'it-u2'"));
    }

    @Test
    void updateBomWritesHeadAndItems() throws Exception {
        // Two items with the same MATERIAL_NO must make one BOM head with two items; units are
        // stored as numeric codes, here kg as 11006.
        long idoc = write("updateBom", 1, "[{\"MATERIAL_NO\":\"BOM-1\",\"COMPONENT_NO\":\"C1\",\"QTY\":4,\"UNIT\":\"stk\"},"
                + "{\"MATERIAL_NO\":\"BOM-1\",\"COMPONENT_NO\":\"C2\",\"QTY\":2,\"UNIT\":\"kg\"}]");
        // The head's bom_id links the items, so they are found by bom_id rather than by the IDOC
        // id.
        long bom = count("SELECT bom_id FROM tran.tran_bom_head WHERE idoc_id = ? AND material_no = 'BOM-1'", idoc);
        assertPlantAndCompany(1, "tran_bom_head", idoc);
        assertEquals(2, count("SELECT COUNT(*) FROM tran.tran_bom_item WHERE bom_id = ?", bom));
        assertEquals("11006", scalar("SELECT unit FROM tran.tran_bom_item WHERE bom_id = ? AND component_no = 'C2'", bom));
    }

    @Test
    void updateContactsWritesContactsAndMaterialContacts() throws Exception {
        // Each item yields one contact row and one material-contact row that links the contact
        // code to its artikel.
        long idoc = write("updateContacts", 57, "[{\"contact_code\":\"IT-C1\",\"contact_name\":\"Neu GmbH\","
                + "\"artikel\":\"A-1000\",\"is_supplier\":1},{\"CONTACT_CODE\":\"IT-C2\",\"contact_name\":\"Zwei AG\",\"artikel\":\"A-2000\"}]");
        assertPlantAndCompany(2, "tran_contact", idoc);
        assertPlantAndCompany(2, "tran_material_contact", idoc);
        assertEquals("A-1000", scalar("SELECT material_no FROM tran.tran_material_contact WHERE contact_code = 'IT-C1'"));
    }

    @Test
    void updateErpWritesGroupOnceAndEveryStation() throws Exception {
        // Both items name group IT-E, so only one group row is written, but there is a station row
        // for each of ST-100 and ST-200.
        long idoc = write("updateERP", 61, "[{\"ERP_GROUP_NUMBER\":\"IT-E\",\"ERP_GROUP_DESC\":\"Gruppe\",\"KAP_NR\":\"ST-100\"},"
                + "{\"erp_group_number\":\"IT-E\",\"kap_nr\":\"ST-200\"}]");
        assertPlantAndCompany(1, "tran_erp_group", idoc);
        assertPlantAndCompany(2, "tran_erp_group_station", idoc);
    }

    @Test
    void updatePartsWritesMaterials() throws Exception {
        long idoc = write("updateParts", 9, "[{\"MATERIAL_NO\":\"IT-M1\",\"MATERIAL_DESC\":\"Deckel\",\"UNIT\":\"stk\","
                + "\"PRODUCT\":\"P1\",\"MATERIAL_GRP_TYPE\":\"1\",\"MATERIAL_GRP_NO\":\"G1\"},{\"MATERIAL_NO\":\"IT-M2\","
                + "\"MATERIAL_DESC\":\"Boden\",\"UNIT\":\"kg\",\"PRODUCT\":\"P1\",\"MATERIAL_GRP_TYPE\":\"1\",\"MATERIAL_GRP_NO\":\"G1\"}]");
        assertPlantAndCompany(2, "tran_material", idoc);
        // Unit stk is stored as code 11002.
        assertEquals("11002", scalar("SELECT unit FROM tran.tran_material WHERE material_no = 'IT-M1'"));
    }

    @Test
    void updateStationsWritesCellsMachineGroupsStations() throws Exception {
        // Both stations share line IT-L and group IT-G, yet two cell rows and two machine-group
        // rows are expected, one per item.
        long idoc = write("updateStations", 60, "[{\"line_nr\":\"IT-L\",\"line_bez\":\"Linie\",\"ma_grp_nr\":\"IT-G\","
                + "\"ma_grp_bez\":\"Gruppe\",\"kap_nr\":\"IT-S1\",\"kap_bez\":\"Eins\"},{\"line_nr\":\"IT-L\",\"line_bez\":\"Linie\","
                + "\"ma_grp_nr\":\"IT-G\",\"ma_grp_bez\":\"Gruppe\",\"kap_nr\":\"IT-S2\",\"kap_bez\":\"Zwei\"}]");
        assertPlantAndCompany(2, "tran_cell", idoc);
        assertPlantAndCompany(2, "tran_machine_group", idoc);
        assertPlantAndCompany(2, "tran_station", idoc);
        // Each station row points at its machine group by number.
        assertEquals("IT-G", scalar("SELECT parent_machine_group_number FROM tran.tran_station WHERE station_number = 'IT-S2'"));
    }

    /**
     * Subscribes to the machine's events and publishes data for it until the first event arrives
     * (events published before the subscription is registered are not delivered); checks that
     * event and returns the stream positioned after it.
     */
    private static BufferedReader subscribe(String machine, JSONObject data) throws Exception {
        // The request is sent asynchronously so that publishing can start while the stream is
        // still being opened.
        CompletableFuture<HttpResponse<InputStream>> subscription = Backend.CLIENT.sendAsync(
                HttpRequest.newBuilder(URI.create(Backend.API + "events?machineID=" + machine))
                        .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofInputStream());
        AtomicBoolean received = new AtomicBoolean();
        // Publishes every 200 ms until the first event has been read, because a single publish
        // could come before the server registers the subscription and be lost.
        Thread publisher = new Thread(() -> {
            try {
                while (!received.get()) {
                    post("state", new JSONObject().put("machineID", machine).put("data", data).toString());
                    Thread.sleep(200);
                }
            } catch (Exception stop) {
                // the test fails on its own timeout
            }
        });
        publisher.start();
        BufferedReader events = new BufferedReader(new InputStreamReader(subscription.get().body(), StandardCharsets.UTF_8));
        String first = nextData(events, null);
        // The publisher is stopped only after an event has arrived; after join, no further post
        // from it can be in flight, though repeats of the same data may still be queued on the
        // stream.
        received.set(true);
        publisher.join();
        // substring(5) drops the "data:" prefix; similar compares the JSON regardless of key
        // order.
        assertTrue(data.similar(new JSONObject(first.substring(5))), first);
        return events;
    }

    private static String nextData(BufferedReader events, String skip) throws IOException {
        while (true) {
            String line = events.readLine();
            // Returns the next "data:" line, passing over other event-stream lines such as blank
            // separators and, when skip is set, any data line that contains that text.
            if (line.startsWith("data:") && (skip == null || !line.contains(skip))) {
                return line;
            }
        }
    }

    /**
     * SEPARATE_THREAD lets the timeout fail the test even while it is blocked in readLine on an
     * event stream.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void eventsReceivePublishedStateOfTheirMachineOnly() throws Exception {
        // A per-run suffix keeps the machine ids unique, so events from earlier runs on the same
        // server cannot match.
        String run = Long.toString(System.nanoTime());
        BufferedReader other = subscribe("B" + run, new JSONObject().put("state", "IDLE"));
        // If A's RUN event leaked into B's stream, nextData would return it before STOP and the
        // state check would fail; repeats of B's own IDLE data are skipped.
        subscribe("A" + run, new JSONObject().put("state", "RUN").put("count", 7));
        post("state", new JSONObject().put("machineID", "B" + run).put("data", new JSONObject().put("state", "STOP")).toString());
        assertEquals("STOP", new JSONObject(nextData(other, "IDLE").substring(5)).getString("state"));
    }

    @Test
    void readersAnswer400WithoutStation() throws Exception {
        for (String reader : new String[] {"getStationConfig", "getUsers", "getERPGroups", "getContact"}) {
            assertEquals(400, post(reader, "{}").statusCode(), reader);
        }
    }

    @Test
    void writersAnswer400AndWriteNothingForStationWithoutPlant() throws Exception {
        long before = count("SELECT COUNT(*) FROM tran.tran_idocstatus");
        for (String writer : new String[] {"importUser", "updateBom", "updateContacts", "updateERP", "updateParts",
            "updateStations"}) {
            // ST-900 has no plant. Every writer must refuse with 400 and errorCode 1 even though
            // the item is incomplete, which shows the plant check comes before any item is
            // processed.
            HttpResponse<String> response = post(writer, "{\"station\":\"ST-900\",\"data\":[{\"MATERIAL_NO\":\"X\"}]}");
            assertEquals(400, response.statusCode(), writer);
            assertEquals("1", new JSONObject(response.body()).getString("errorCode"), writer);
        }
        // No IDOC status row of any interface number may appear.
        assertEquals(before, count("SELECT COUNT(*) FROM tran.tran_idocstatus"));
    }

    @Test
    void failingBomItemRollsBackTheWholeBatch() throws Exception {
        long before = count("SELECT COUNT(*) FROM tran.tran_idocstatus");
        HttpResponse<String> response = post("updateBom", "{\"station\":\"ST-100\",\"data\":["
                + "{\"MATERIAL_NO\":\"RB-1\",\"COMPONENT_NO\":\"C1\",\"UNIT\":\"stk\"},{\"COMPONENT_NO\":\"C2\",\"UNIT\":\"stk\"}]}");
        assertEquals(500, response.statusCode());
        assertTrue(new JSONObject(response.body()).getString("message").contains("MATERIAL_NO"));
        assertEquals(before, count("SELECT COUNT(*) FROM tran.tran_idocstatus"));
        assertEquals(0, count("SELECT COUNT(*) FROM tran.tran_bom_head WHERE material_no = 'RB-1'"));
    }

    @Test
    void failingItemRollsBackTheWholeBatchOfEveryWriter() throws Exception {
        // Each batch starts with a valid item, followed by one that is not an object or lacks
        // required fields, so a partial commit would show up as a new status row.
        String[][] writers = {
            {"importUser", "[{\"user_id\":\"rb-u1\"},\"kein Objekt\"]"},
            {"updateERP", "[{\"ERP_GROUP_NUMBER\":\"RB-E\",\"KAP_NR\":\"ST-100\"},\"kein Objekt\"]"},
            {"updateParts", "[{\"MATERIAL_NO\":\"RB-M1\",\"MATERIAL_DESC\":\"Deckel\",\"UNIT\":\"stk\",\"PRODUCT\":\"P1\","
                + "\"MATERIAL_GRP_TYPE\":\"1\",\"MATERIAL_GRP_NO\":\"G1\"},{\"MATERIAL_NO\":\"RB-M2\"}]"},
            {"updateStations", "[{\"line_nr\":\"RB-L\",\"line_bez\":\"Linie\",\"ma_grp_nr\":\"RB-G\",\"ma_grp_bez\":\"Gruppe\","
                + "\"kap_nr\":\"RB-S1\",\"kap_bez\":\"Eins\"},{\"line_nr\":\"RB-L\"}]"}};
        long before = count("SELECT COUNT(*) FROM tran.tran_idocstatus");
        for (String[] writer : writers) {
            assertEquals(500, post(writer[0], "{\"station\":\"ST-100\",\"data\":" + writer[1] + "}").statusCode(), writer[0]);
            // before is taken once, so each writer in turn must leave the status count unchanged.
            assertEquals(before, count("SELECT COUNT(*) FROM tran.tran_idocstatus"), writer[0]);
        }
    }

    @Test
    void erpGroupsAnswerJsonErrorWithoutDetailsWhileDatabaseIsDown() throws Exception {
        // Stops only the database and leaves the backend running; finally restarts it so later
        // tests find it up.
        run("bash", "../backend.sh", "stop-db");
        try {
            HttpResponse<String> response = post("getERPGroups", STATION);
            assertEquals(500, response.statusCode());
            // The body gives just "DB error", with no exception detail.
            assertEquals("DB error", new JSONObject(response.body()).getString("error"));
        } finally {
            run("bash", "../backend.sh", "start-db");
        }
    }

    @Test
    void eventsWithoutMachineIdAreClosed() throws Exception {
        HttpResponse<String> response = Backend.CLIENT.send(HttpRequest.newBuilder(URI.create(Backend.API + "events"))
                .timeout(java.time.Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
        // ofString returns only once the server has ended the response, which must hold no data
        // line.
        assertFalse(response.body().contains("data:"));
    }
}
