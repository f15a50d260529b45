/*
 * Copies every key of the rule's JSON object into an insertion-ordered map of strings, keeping the
 * key order that the JSON iterator gave.
 */
package com.dsi.q3check.custom;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The object's audit config change_audit_score_by_red_question_count: how the audit score changes
 * with the number of red answers. Its entries are kept as text, by key, as the server sent them.
 */
public class QuestionScoreRule implements Serializable {

    public LinkedHashMap<String, String> mapRule = new LinkedHashMap<>();

    public QuestionScoreRule(JSONObject rule) {
        Iterator<String> keys = rule.keys();
        while (keys.hasNext()) {
            String strKey = keys.next();
            // opt is never null here because the key came from the object itself. Numbers,
            // booleans and nested objects are stored as their JSON text.
            mapRule.put(strKey, rule.opt(strKey).toString());
        }
    }
}
