// Stand-in for the platform's common list filter column: its choices and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValue(String value) {
        this.defaultValues = new ArrayList<>(Arrays.asList((Object) value));
    }

    public void setDefaultValues(Object[] values) {
        this.defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = new ArrayList<>(values);
    }
}
