/*
 * Holds a course type id and display name read from JSON; a missing type_id gives 0 and a missing
 * name an empty string.
 */
package com.belrefen.course.model;

import org.json.JSONObject;

public class CourseType {

    private int    typeId;
    private String name;

    public CourseType(JSONObject json) {
        typeId = json.optInt("type_id");
        name = json.optString("name");
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

}
