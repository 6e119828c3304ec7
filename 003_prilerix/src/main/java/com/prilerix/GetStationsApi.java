/*
 * Serves POST /getStations by taking the station from the JSON body and loading every kap row of
 * the werks that station's kap_nr belongs to, limited to lines with Line_typ 'T'. buildJsTree
 * groups the flat rows into LineNode, MaGrpNode and KapNode objects. transformToJsTree then copies
 * that hierarchy into JsTreeNode objects, three levels deep. Jackson writes those nodes as the
 * response array, where each node is an object with id, text and children. A database or
 * serialization failure produces a 500 response with a small JSON error body instead.
 */
package com.prilerix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/getStations")
public class GetStationsApi {

    /**
     * Static, so every request of this resource shares one DBService bound to the named data
     * source.
     */
    private static final DBService DB_SERVICE = new DBService("dsMesMiiNJTA");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStations(String jsonBody) {
        // getString throws JSONException when the body has no station key, and this method does
        // not catch it.
        JSONObject json = new JSONObject(jsonBody);
        String station = json.getString("station");
        // The subquery collects the werk_id of every bde.kast row whose kap_nr equals the station,
        // so the result lists all kaps of those werks, not just the requested one. Each row is one
        // kap with its machine group and line. A ma_grp joined to two lines therefore appears
        // under both.
        String query = "SELECT mk.kap_nr as kap_nr, "
                + "       kap_bez as kap_bez, "
                + "       mg.ma_grp_nr as ma_grp_nr, "
                + "       mg.ma_grp_bez as ma_grp_bez, "
                + "       li.line_nr as line_nr, "
                + "       li.line_bez as line_bez "
                + "FROM bde.kast mk "
                + "JOIN bde.ma_grp mg ON (mg.ma_grp_id = mk.ma_grp_id) "
                + "JOIN bde.line_ma_grp lm ON (lm.ma_grp_id = mk.ma_grp_id) "
                + "JOIN bde.line li ON (li.line_id = lm.line_id) "
                + "JOIN bde.werk we ON (li.werk_id = we.werk_id) "
                + "WHERE Line_typ ='T' "
                + "and mk.werk_id IN (SELECT werk_id FROM bde.kast WHERE kap_nr = ? )";

        List<Map<String, Object>> rows;

        // try-with-resources closes the statement and then the connection, on success and on
        // SQLException alike. The tree is built only after both are released.
        try (Connection conn = DB_SERVICE.getConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, station);
            // rows is assigned only inside the try, but the catch returns, so it is definitely
            // assigned when buildJsTree uses it.
            rows = DB_SERVICE.preparedDbConnectAndGetRows(ps);
        } catch (SQLException e) {
            String errJson = String.format("{\"error\":\"DB error: %s\"}", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(errJson)
                    .build();
        }

        List<JsTreeNode> jsTreeData = buildJsTree(rows);

        String jsonResult;
        try {
            jsonResult = MAPPER.writeValueAsString(jsTreeData);
        } catch (JsonProcessingException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"JSON parsing failed\"}")
                    .build();
        }

        return Response.ok(jsonResult).build();
    }

    /**
     * Uses a HashMap for lines, so the order of top-level nodes follows hashing rather than row
     * order. Groups within a line keep first-seen order, and kaps keep row order. Example: rows
     * (L1,G1,K1), (L1,G1,K2), (L1,G2,K3) yield one L1 node with G1 holding [K1, K2] and G2 holding
     * [K3].
     */
    private List<JsTreeNode> buildJsTree(List<Map<String, Object>> rows) {
        Map<String, LineNode> lineMap = new HashMap<>();

        for (Map<String, Object> row : rows) {
            // String.valueOf turns a missing or SQL NULL column into the text "null", and a
            // numeric column into its decimal string.
            String lineNr = String.valueOf(row.get("line_nr"));
            String lineBez = String.valueOf(row.get("line_bez"));
            String maGrpNr = String.valueOf(row.get("ma_grp_nr"));
            String maGrpBez = String.valueOf(row.get("ma_grp_bez"));
            String kapNr = String.valueOf(row.get("kap_nr"));
            String kapBez = String.valueOf(row.get("kap_bez"));

            // Lines are keyed only by line_nr, so the line_bez of the first row seen for a number
            // is kept and later ones are ignored. Groups follow the same rule within their line.
            LineNode lineNode = lineMap.computeIfAbsent(lineNr, ln -> new LineNode(lineNr, lineBez));
            MaGrpNode maNode = lineNode.getMaGroups().computeIfAbsent(maGrpNr, mg -> new MaGrpNode(maGrpNr, maGrpBez));
            // Kaps are not de-duplicated, so two identical rows produce two identical leaves.
            KapNode kapNode = new KapNode(kapNr, kapBez);
            maNode.getKaps().add(kapNode);
        }

        return transformToJsTree(lineMap);
    }

    /**
     * Every line and group gets a fresh mutable list, because children starts out null and
     * getChildren().add would otherwise fail.
     */
    private List<JsTreeNode> transformToJsTree(Map<String, LineNode> lineMap) {
        List<JsTreeNode> result = new ArrayList<>();

        for (LineNode line : lineMap.values()) {
            JsTreeNode lineJs = new JsTreeNode(line.getId(), line.getText());
            lineJs.setChildren(new ArrayList<>());

            for (MaGrpNode ma : line.getMaGroups().values()) {
                JsTreeNode maJs = new JsTreeNode(ma.getId(), ma.getText());
                maJs.setChildren(new ArrayList<>());

                for (KapNode kap : ma.getKaps()) {
                    JsTreeNode kapJs = new JsTreeNode(kap.getId(), kap.getText());
                    // Leaves get an immutable empty list, so they serialize as an empty array
                    // rather than null. Adding a child to a leaf would throw
                    // UnsupportedOperationException.
                    kapJs.setChildren(Collections.emptyList());
                    maJs.getChildren().add(kapJs);
                }

                lineJs.getChildren().add(maJs);
            }

            result.add(lineJs);
        }

        return result;
    }

    // --- Internal classes for hierarchy ---
    private static class LineNode {

        /**
         * id holds the line_nr and text holds the line_bez of the first row seen for that line.
         */
        private final String id;
        private final String text;

        /**
         * Keyed by ma_grp_nr. LinkedHashMap keeps groups in the order their first row arrived.
         */
        private final Map<String, MaGrpNode> maGroups = new LinkedHashMap<>();

        LineNode(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public Map<String, MaGrpNode> getMaGroups() {
            return maGroups;
        }
    }

    /**
     * Machine-group level of the intermediate tree, holding the kaps in row order.
     */
    private static class MaGrpNode {

        private final String id;
        private final String text;

        /**
         * Filled directly through getKaps() by buildJsTree.
         */
        private final List<KapNode> kaps = new ArrayList<>();

        MaGrpNode(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public List<KapNode> getKaps() {
            return kaps;
        }
    }

    /**
     * Leaf level, one per query row.
     */
    private static class KapNode {

        private final String id;
        private final String text;

        KapNode(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    // --- js_tree model ---
    private static class JsTreeNode {

        /**
         * id and text are fixed at construction, while children must be set before any child is
         * added.
         */
        private final String id;
        private final String text;

        private List<JsTreeNode> children;

        JsTreeNode(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public List<JsTreeNode> getChildren() {
            return children;
        }

        public void setChildren(List<JsTreeNode> children) {
            this.children = children;
        }
    }
}
