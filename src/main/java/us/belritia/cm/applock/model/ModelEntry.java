/*
 * Label paired with a count, with plain getters and setters and no other logic.
 */
package us.belritia.cm.applock.model;

public final class ModelEntry {
    private String label;
    private int count;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
