/*
 * Location model that holds an indoor position (x, y, floor, angle, precision and retail id) and
 * an outdoor one (latitude, longitude and address), plus indoor and outdoor timestamps. Each field
 * is filled from its JsonField key through JsonModel. The Builder collects any subset of fields
 * and passes them to the full constructor. The static helpers read and write lists of locations
 * under the key "locations".
 */
package com.nornera.android.location.models;

import android.graphics.PointF;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.private_.JsonMapper;
import com.nornera.android.private_.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Location extends JsonModel
{

    private static final long serialVersionUID = -552705204095270197L;

    @JsonField(key = "x")
    private Float x;

    @JsonField(key = "y")
    private Float y;

    /**
     * The JSON key "z" fills the floor number.
     */
    @JsonField(key = "z")
    private Integer floor;

    /**
     * UserPositionView treats this as radians and keeps its previous arrow bearing when the value
     * is NaN.
     */
    @JsonField(key = "ang")
    private Float angle;

    /**
     * UserPositionView scales this into the radius of the precision circle.
     */
    @JsonField(key = "precision")
    private Double precision;

    @JsonField(key = "retail_id")
    private String retailId;

    @JsonField(key = "lat")
    private Double latitude;

    @JsonField(key = "lng")
    private Double longitude;

    @JsonField(key = "address")
    private SerializableAddress address;

    /**
     * The timestamps are primitives, so they are never null and stay 0 unless set.
     */
    @JsonField(key = "in_ts")
    private long indoorTimestamp;

    @JsonField(key = "out_ts")
    private long outdoorTimestamp;

    public Location()
    {

    }

    public Location(final Float x, final Float y, final Integer floor, final Float angle, final Double precision,
                    final String retailId, final Double latitude, final Double longitude, final SerializableAddress address,
                    final long indoorTimestamp, final long outdoorTimestamp)
    {
        this.x = x;
        this.y = y;
        this.floor = floor;
        this.angle = angle;
        this.precision = precision;
        this.retailId = retailId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.indoorTimestamp = indoorTimestamp;
        this.outdoorTimestamp = outdoorTimestamp;
    }

    public Float getX()
    {
        return x;
    }

    public Float getY()
    {
        return y;
    }

    public Integer getFloor()
    {
        return floor;
    }

    public Float getAngle()
    {
        return angle;
    }

    public Double getPrecision()
    {
        return precision;
    }

    public String getRetailId()
    {
        return retailId;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    /**
     * x and y are unboxed, so both must be non-null or this throws.
     */
    public PointF getPoint()
    {
        return new PointF(x, y);
    }

    public long getIndoorTimestamp()
    {
        return indoorTimestamp;
    }

    public long getOutdoorTimestamp()
    {
        return outdoorTimestamp;
    }

    public SerializableAddress getAddress()
    {
        return address;
    }

    /**
     * Planar distance on x and y only; floor is ignored. Example: from (0, 0) to (3, 4) gives 5.
     * Both locations need non-null x and y.
     */
    public double distanceTo(final Location other)
    {
        final float dx = other.x - x;
        final float dy = other.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static JSONObject parseListToJSON(final List<Location> locations) throws InvalidMappingException
    {
        return JsonMapper.toJSON(locations, "locations");
    }

    public static List<Location> parseListFromJSON(final JSONObject locationList) throws InvalidMappingException
    {
        return (List) JsonMapper.fromJSON(locationList, Location.class, "locations", new ArrayList<Location>());
    }

    /**
     * Checks whether this location has indoor information.
     */
    public boolean hasIndoorLocation()
    {
        // Angle and precision are not required for a location to count as indoor.
        return (x != null && y != null && floor != null && retailId != null);
    }

    /**
     * Fields left unset build a Location with null values and 0 timestamps.
     */
    public static class Builder
    {
        private Float x;
        private Float y;
        private Integer floor;
        private Float angle;
        private Double precision;
        private String retailId;
        private Double latitude;
        private Double longitude;
        private SerializableAddress address;
        private long indoorTimestamp;
        private long outdoorTimestamp;

        public Builder setX(Float x)
        {
            this.x = x;
            return this;
        }

        public Builder setY(Float y)
        {
            this.y = y;
            return this;
        }

        public Builder setFloor(Integer floor)
        {
            this.floor = floor;
            return this;
        }

        public Builder setAngle(Float angle)
        {
            this.angle = angle;
            return this;
        }

        public Builder setPrecision(Double precision)
        {
            this.precision = precision;
            return this;
        }

        public Builder setRetailId(String retailId)
        {
            this.retailId = retailId;
            return this;
        }

        public Builder setLatitude(Double latitude)
        {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(Double longitude)
        {
            this.longitude = longitude;
            return this;
        }

        public Builder setAddress(SerializableAddress address)
        {
            this.address = address;
            return this;
        }

        public Builder setIndoorTimestamp(long indoorTimestamp)
        {
            this.indoorTimestamp = indoorTimestamp;
            return this;
        }

        public Builder setOutdoorTimestamp(long outdoorTimestamp)
        {
            this.outdoorTimestamp = outdoorTimestamp;
            return this;
        }

        public Location build()
        {
            // Each call creates a new Location, so one builder can produce several.
            return new Location(x, y, floor, angle, precision, retailId, latitude, longitude, address, indoorTimestamp,
                                outdoorTimestamp);
        }
    }

    @Override
    public String toString()
    {
        return "Location{" +
                "x=" + x +
                ", y=" + y +
                ", floor=" + floor +
                ", angle=" + angle +
                ", precision=" + precision +
                ", retailId='" + retailId + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address=" + address +
                ", indoorTimestamp=" + indoorTimestamp +
                ", outdoorTimestamp=" + outdoorTimestamp +
                '}';
    }
}
