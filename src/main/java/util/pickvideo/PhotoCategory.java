/*
 * One folder entry in the category list: its name, the path of its cover image and whether it is
 * highlighted.
 */
package util.pickvideo;

public class PhotoCategory {
    private String coverPath;
    private String name;
    private boolean selected = false;

    public PhotoCategory(String name, String coverPath) {
        this.name = name;
        this.coverPath = coverPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Two categories are equal when their names match, and two null names also count as equal;
     * cover path and selection are ignored.
     */
    @Override public boolean equals(Object o) {
        if (o != null && getClass().equals(o.getClass())) {
            PhotoCategory category = (PhotoCategory) o;
            return (name == null && category.name == null) || (name != null
                && name.equals(category.name));
        }

        return false;
    }
}
