// Stand-in for the platform's bill list control: the entity it lists.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListModel listModel;

    public BillList(String entityId) {
        this.listModel = new ListModel(entityId);
    }

    public ListModel getListModel() {
        return listModel;
    }

    public static class ListModel {
        private final String entityId;

        ListModel(String entityId) {
            this.entityId = entityId;
        }

        public String getEntityId() {
            return entityId;
        }
    }
}
