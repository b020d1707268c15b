/*
 * Guava predicate that keeps a Service only when the exclusion list does not contain it, using
 * Service equality; an empty list keeps every service.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import com.google.common.base.Predicate;

import java.util.List;

import nl.torvira.sscict.serviceinfo.model.Service;

class ServiceNotInListPredicate implements Predicate<Service> {

    final List excludedServices;

    ServiceNotInListPredicate(MainActivity mainActivity, List excludedServices) {
        this.excludedServices = excludedServices;
    }

    public boolean apply(Service service) {
        return !excludedServices.contains(service);
    }

}
