package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place the app shows weather for: its name and coordinates. The name is null for a place that
 * comes straight from a location fix and has not been reverse geocoded yet.
 * Two places are equal when name, latitude and longitude are equal; the selection state and the
 * fromCache flag are ignored.
 */
public class ItemWeatherLocation implements Parcelable {

    private String name;
    private double latitude;
    private double longitude;
    private boolean selected = false;

    /**
     * Set when the place was read back from the saved list, so it is not saved again.
     */
    public boolean fromCache = false;

    public ItemWeatherLocation(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected ItemWeatherLocation(Parcel in) {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        selected = in.readByte() != 0;
        fromCache = in.readByte() != 0;
    }

    public static final Creator<ItemWeatherLocation> CREATOR = new Creator<ItemWeatherLocation>() {
        @Override
        public ItemWeatherLocation createFromParcel(Parcel in) {
            return new ItemWeatherLocation(in);
        }

        @Override
        public ItemWeatherLocation[] newArray(int size) {
            return new ItemWeatherLocation[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (fromCache ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemWeatherLocation)) {
            return false;
        }
        ItemWeatherLocation other = (ItemWeatherLocation) o;
        boolean sameName = name == null ? other.name == null : name.equals(other.name);
        return sameName
                && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        long bits = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ItemWeatherLocation{name=" + name + ", lat=" + latitude + ", lon=" + longitude
                + ", fromCache=" + fromCache + ", selected=" + selected + "}";
    }
}
