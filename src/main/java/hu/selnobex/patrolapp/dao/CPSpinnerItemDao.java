/*
 * Immutable id and name pair. toString returns the name, so a spinner adapter shows names, and
 * equals compares both fields.
 */
package hu.selnobex.patrolapp.dao;

public class CPSpinnerItemDao {
    public final int cp_vir_id;
    public final String cp_name;

    public CPSpinnerItemDao(int cp_vir_id, String cp_name) {
        this.cp_vir_id = cp_vir_id;
        this.cp_name = cp_name;
    }

    @Override
    public String toString() {
        return cp_name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CPSpinnerItemDao) {
            CPSpinnerItemDao pp = (CPSpinnerItemDao) obj;
            // Items with the same name but different ids, such as 3 and 4, are not equal.
            if (pp.cp_name.equals(this.cp_name) && pp.cp_vir_id == this.cp_vir_id) {
                return true;
            }
        }
        return false;
    }
}
