/*
 * Guava predicate that accepts a Location only when the given list contains it, so the match
 * follows Location's equals method.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import com.google.common.base.Predicate;

import java.util.List;

import nl.torvira.sscict.serviceinfo.model.Location;

class LocationInListPredicate implements Predicate<Location> {

    final List includedLocations;

    LocationInListPredicate(MainActivity mainActivity, List includedLocations) {
        this.includedLocations = includedLocations;
    }

    public boolean apply(Location location) {
        // An empty list rejects every location.
        return includedLocations.contains(location);
    }

}
