/*
 * Model of one floor map of a retail site, holding an id, version, floor number, name and image
 * URL mapped from JSON. It also carries a loaded flag that has no JSON key. The static helpers
 * read and write lists through JsonMapper, under "retail_maps" when the input is an object.
 * Equality and hashing use the id only. The comparator orders maps by floor, and
 * getRetailMapByFloor picks one map from a list by its floor.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.private_.JsonMapper;
import com.nornera.android.private_.JsonModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailMap extends JsonModel
{
    private static final long serialVersionUID = -3278490226897002853L;

    @JsonField(key = "id")
    private String identifier;

    @JsonField(key = "version")
    private long version;

    @JsonField(key = "floor")
    private int floor;

    @JsonField(key = "name")
    private String name;

    @JsonField(key = "img_url")
    private String imageUrl;

    /**
     * Has no JsonField annotation, unlike the other fields; it changes only through setLoaded.
     */
    private boolean loaded;

    public RetailMap()
    {
    }

    public RetailMap(final JSONObject json)
    {
        try
        {
            // An InvalidMappingException is swallowed here, so this constructor never throws it
            // and callers cannot tell whether mapping succeeded.
            parseFromJSON(json);
        }
        catch(final InvalidMappingException e)
        {
            // Ignore
        }
    }

    public static List<RetailMap> parseListFromJSON(final JSONObject responseJson)
            throws InvalidMappingException
    {
        return parseListFromJSON(RetailMap.class, responseJson);
    }

    /**
     * Takes the model class so a subclass of RetailMap can be the element type of the list.
     */
    public static List<RetailMap> parseListFromJSON(final Class<? extends RetailMap> model,
            final JSONObject responseJson) throws InvalidMappingException
    {
        return (List) JsonMapper.fromJSON(responseJson, model, "retail_maps", new ArrayList<RetailMap>());
    }

    public static List<RetailMap> parseListFromJSONArray(final JSONArray retailMapsArray)
            throws InvalidMappingException
    {
        return (List) JsonMapper.fromJSONArray(retailMapsArray, RetailMap.class, new ArrayList<RetailMap>());
    }

    public static org.json.JSONArray parseListToJSONArray(final List<RetailMap> retailMapsList)
            throws InvalidMappingException
    {
        return JsonMapper.toJSONArray(retailMapsList);
    }

    /**
     * Checks whether this map's version is newer than the one passed as
     * argument.
     *
     * @param retailMap
     *            The second version of the map that should be compared.
     */
    public boolean hasNewerVersion(final RetailMap retailMap)
    {
        // Strictly greater: equal versions give false, and version 3 against 2 gives true. The
        // argument must not be null.
        return this.version > retailMap.version;
    }

    public String getId()
    {
        return identifier;
    }

    public void setId(final String identifier)
    {
        this.identifier = identifier;
    }

    public long getVersion()
    {
        return version;
    }

    public void setVersion(final long version)
    {
        this.version = version;
    }

    public int getFloor()
    {
        return floor;
    }

    public void setFloor(final int floor)
    {
        this.floor = floor;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 31, and equals treats two null ids as equal, so the two stay
        // consistent.
        return identifier != null ? 31 + identifier.hashCode() : 31;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        RetailMap other = (RetailMap) obj;
        if (identifier == null)
        {
            if (other.identifier != null)
            {
                return false;
            }
        }
        else if (!identifier.equals(other.identifier))
        {
            return false;
        }
        return true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void setLoaded(final boolean loaded)
    {
        this.loaded = loaded;
    }

    public static Comparator<RetailMap> getComparatorByFloor()
    {
        return new Comparator<RetailMap>()
        {
            @Override
            public int compare(final RetailMap first, final RetailMap second)
            {
                return compareByFloor(first, second);
            }

            public int compareByFloor(final RetailMap first, final RetailMap second)
            {
                // Ascending by floor, so floor -1 sorts before 0.
                return ((Integer) first.getFloor()).compareTo(second.getFloor());
            }
        };
    }

    public static RetailMap getRetailMapByFloor(final List<RetailMap> retailMaps, int floor)
    {
        // The list must not be null. The first map on the requested floor wins, and an empty list
        // or no match returns null.
        for (RetailMap retailMap : retailMaps)
        {
            if (retailMap.getFloor() == floor)
            {
                return retailMap;
            }
        }
        return null;
    }

}
