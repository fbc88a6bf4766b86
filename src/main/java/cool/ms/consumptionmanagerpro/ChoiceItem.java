/*
 * Holds one selectable entry: a position and four text values that are fixed at construction, plus
 * a selection flag, which is the only value that can change afterward.
 */
package cool.ms.consumptionmanagerpro;

class ChoiceItem {
    private final int position;
    private final String title;
    private final String subtitle;
    private final String label;
    private final String note;
    /**
     * Only non-final field; changed through setSelected while every other value stays as
     * constructed.
     */
    private boolean selected;

    ChoiceItem(int position, String title, String subtitle, String label, String note, boolean selected) {
        this.position = position;
        this.title=title;
        this.subtitle=subtitle;
        this.label=label;
        this.note=note;
        this.selected=selected;
    }

    String getLabel() {
        return label;
    }

    int getPosition() {
        return position;
    }

    String getSubtitle() {
        return subtitle;
    }

    String getNote() {
        return note;
    }

    boolean isSelected() {
        return selected;
    }

    String getTitle() {
        return title;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
