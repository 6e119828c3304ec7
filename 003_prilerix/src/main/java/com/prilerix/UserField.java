package com.prilerix;

enum UserField {

    USER_ID, USER_NAME, USER_FIRSTNAME,
    DESCRIPTION, COSTCENTER, COSTCENTERDESC,
    PASSWORD, TEAM, PERS_NO,
    USER_STATE, SOURCE, STATUS,
    SKILL, EXTERNAL_ID, ERROR_TEXT,
    ATTRIB_ID, SKILL_USAGE_ID, USER_TOKEN, PASSWORD_HASH, GENDER,
    APS_TRANSFER;

    /**
     * JSON-Key: Name der Konstante in Kleinbuchstaben
     */
    private final String jsonKey = name().toLowerCase();

    public String key() {
        return jsonKey;
    }  // z. B. "user_id", "user_name", …
}
