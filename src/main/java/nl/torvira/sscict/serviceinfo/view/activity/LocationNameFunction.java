/*
 * Guava function that maps each Location to its locationName field, for example to turn a list of
 * locations into names.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import com.google.common.base.Function;

import nl.torvira.sscict.serviceinfo.model.Location;

class LocationNameFunction implements Function<Location, String> {

    LocationNameFunction(MainActivity mainActivity) {
    }

    public String apply(Location location) {
        return location.locationName;
    }

}
