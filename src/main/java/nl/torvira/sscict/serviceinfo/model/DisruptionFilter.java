/*
 * Holds one process-wide filter made of a keyword plus an open-or-closed list state. getInstance
 * creates it lazily, and clearInstance drops it so that the next call starts again with null
 * fields.
 */
package nl.torvira.sscict.serviceinfo.model;

import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionsFragment.DisruptionListType;

public class DisruptionFilter {

    private static DisruptionFilter instance = null;

    private String keyword;
    private DisruptionListType disruptionState;

    private DisruptionFilter() { }

    public static DisruptionFilter getInstance() {
        if (instance == null) {
            instance = new DisruptionFilter();
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public String getKeyword() {
        return keyword;
    }

    public DisruptionListType getDisruptionState() {
        return disruptionState;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * For example, null or "incident" gives OPEN_DISRUPTIONS and "change" gives
     * CLOSED_DISRUPTIONS. The match is case-sensitive, so "Incident" counts as closed.
     */
    public void setDisruptionState(String type) {
        // No type means open; any type other than "incident" means closed
        DisruptionListType state = DisruptionListType.OPEN_DISRUPTIONS;
        if (type != null) {
            if (type.equals("incident")) {
                state = DisruptionListType.OPEN_DISRUPTIONS;
            } else {
                state = DisruptionListType.CLOSED_DISRUPTIONS;
            }
        }

        this.disruptionState = state;
    }
}
