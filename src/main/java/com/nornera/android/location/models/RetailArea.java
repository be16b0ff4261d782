/*
 * Model of one area on a retail map: its id, svg id, version, name, and the rectangle (position,
 * size and angle) used to place its label. It also holds the id of the map it belongs to and its
 * list of categories. Each field is filled from its JsonField key through JsonModel, either by the
 * inherited parse or by the constructor that takes a JSONObject.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.private_.JsonModel;

import java.util.List;

import org.json.JSONObject;

public class RetailArea extends JsonModel
{
    private static final long serialVersionUID = -4713976452999546654L;

    @JsonField(key = "id")
    private String identifier;

    @JsonField(key = "svg_id")
    private String svgId;

    @JsonField(key = "version")
    private long version;

    @JsonField(key = "name")
    private String name;

    /**
     * These five values give the label rectangle's position, size and angle; they are 0 when not
     * set.
     */
    @JsonField(key = "text_rect_x")
    private float textRectX;

    @JsonField(key = "text_rect_y")
    private float textRectY;

    @JsonField(key = "text_rect_width")
    private float textRectWidth;

    @JsonField(key = "text_rect_height")
    private float textRectHeight;

    @JsonField(key = "text_rect_angle")
    private float textRectAngle;

    @JsonField(key = "retail_map_id")
    private String retailMapId;

    /**
     * Each element is a Category model, mapped under the key "categories".
     */
    @JsonField(key = "categories")
    private List<Category> categories;

    public RetailArea()
    {

    }

    /**
     * Fills the fields from the given object and passes on any InvalidMappingException.
     */
    public RetailArea(final JSONObject retailObject) throws InvalidMappingException
    {
        parseFromJSON(retailObject);
    }

    public String getId()
    {
        return identifier;
    }

    public void setId(final String id)
    {
        this.identifier = id;
    }

    public String getSvgId()
    {
        return svgId;
    }

    public void setSvgId(final String svgId)
    {
        this.svgId = svgId;
    }

    public long getVersion()
    {
        return version;
    }

    public void setVersion(final long version)
    {
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public float getTextRectX()
    {
        return textRectX;
    }

    public void setTextRectX(final float textRectX)
    {
        this.textRectX = textRectX;
    }

    public float getTextRectY()
    {
        return textRectY;
    }

    public void setTextRectY(final float textRectY)
    {
        this.textRectY = textRectY;
    }

    public float getTextRectWidth()
    {
        return textRectWidth;
    }

    public void setTextRectWidth(final float textRectWidth)
    {
        this.textRectWidth = textRectWidth;
    }

    public float getTextRectHeight()
    {
        return textRectHeight;
    }

    public void setTextRectHeight(final float textRectHeight)
    {
        this.textRectHeight = textRectHeight;
    }

    public float getTextRectAngle()
    {
        return textRectAngle;
    }

    public void setTextRectAngle(final float textRectAngle)
    {
        this.textRectAngle = textRectAngle;
    }

    public String getRetailMapId()
    {
        return retailMapId;
    }

    public void setRetailMapId(final String retailMapId)
    {
        this.retailMapId = retailMapId;
    }

    public List<Category> getCategories()
    {
        // Returns the stored list itself, so changes the caller makes show up in this area.
        return categories;
    }

    public void setCategories(final List<Category> categories)
    {
        this.categories = categories;
    }
}
