/*
 * Category model with an id and a name, each filled from JSON by its JsonField key. Equality and
 * hashing use the id only. The static helpers hand lists and sets to JsonMapper, and the set form
 * reads and writes under the key "categories". The comparator sorts the "other" category after all
 * others and orders the rest by normalized name.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.private_.JsonMapper;
import com.nornera.android.private_.JsonModel;
import com.nornera.android.private_.TextCollator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category extends JsonModel
{
    private static final long serialVersionUID = -1858487642117862196L;

    /**
     * Id of the category that the comparator always places last.
     */
    private static final String OTHER_CATEGORY = "other";

    @JsonField(key = "id")
    private String id;

    @JsonField(key = "name")
    private String name;

    public Category(){

    }

    public Category(final String id, final String name){
        this.id = id;
        this.name = name;
    }

    public String getId(){
        return id;
    }

    public void setId(final String id){
        this.id = id;
    }

    public String getName(){
        return name;
    }

    public void setName(final String name){
        this.name = name;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the id alone to match equals, so two categories with the same id but different
        // names count as one in a set.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Category other = (Category)obj;
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    public static List<Category> parseListFromJSONArray(final JSONArray categoriesArray) throws InvalidMappingException
    {
        return (List) JsonMapper.fromJSONArray(categoriesArray, Category.class, new ArrayList<Category>());
    }

    public static JSONArray parseListToJSONArray(final List<Category> categoriesList) throws InvalidMappingException
    {
        return JsonMapper.toJSONArray(categoriesList);
    }

    public static Set<Category> parseSetFromJSON(final JSONObject categoryObject) throws InvalidMappingException
    {
        // A HashSet keeps only one category per id.
        return (Set) JsonMapper.fromJSON(categoryObject, Category.class, "categories", new HashSet<Category>());
    }

    public static JSONObject parseSetToJSON(final Set<Category> categoriesList) throws InvalidMappingException
    {
        return JsonMapper.toJSON(categoriesList, "categories");
    }

    @Override
    public String toString()
    {
        // Returns the name, which is null when none was set.
        return getName();
    }

    public static Comparator<Category> getComparator()
    {
        return new Comparator<Category>()
        {
            @Override
            public int compare(final Category o1, final Category o2)
            {
                return compareCategories(o1, o2);
            }

            public int compareCategories(final Category category1, final Category category2)
            {
                // Ids must be non-null here. Example: comparing "other" with "food" returns 1, so
                // "other" sorts after "food"; two "other" entries compare as 0.
                if (category1.getId()
                        .equals(OTHER_CATEGORY))
                {
                    return category2.getId().equals(OTHER_CATEGORY) ? 0 : 1;
                }
                else if (category2.getId()
                        .equals(OTHER_CATEGORY))
                {
                    return -1;
                }
                else
                {
                    // Names are normalized by TextCollator before the plain string comparison.
                    return TextCollator.normalize(category1.getName()).compareTo(TextCollator.normalize(category2.getName()));
                }
            }
        };
    }
}
