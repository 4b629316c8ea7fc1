/*
 * Stores cell values by row, with each row a map from cell id to CellValue. The whole grid can be
 * serialized.
 */
package jes.ioc.entity.dis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportData implements Serializable {

    private static final long serialVersionUID = -3245375543179204288L;


    private List<Map<String, CellValue>> valList = new ArrayList<Map<String, CellValue>>();


    public void put(int row, String cellId, CellValue cellValue) {
        // Pads the list with empty rows up to the target index. For example, writing row 3 into an
        // empty store adds rows 0 to 3, so getSize returns 4.
        if (row >= valList.size())
            for (int i = valList.size(); i <= row; i++) {
                valList.add(new HashMap<String, CellValue>());
            }
        valList.get(row).put(cellId, cellValue);
    }


    public CellValue get(int row, String cellId) {
        // A row past the end reads as null instead of throwing. A present row that lacks the cell
        // id also yields null.
        if (row >= valList.size())
            return null;
        return valList.get(row).get(cellId);
    }

    public Map<String, CellValue> get(int row) {
        if (row >= valList.size())
            return null;
        return valList.get(row);
    }

    public int getSize() {
        return valList.size();
    }

}
