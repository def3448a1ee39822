/*
 * Checks the patient rules through their public calls: the first letter taken from a name, sorting
 * by that letter into lists and into maps keyed by each patient's cId, the list adapter's headers
 * and section jumps, the patients manager's sorted cache and its writes to the database, and the
 * database's patient table kept per account. The helpers build patients with fixed fields and
 * switch the current account through stored settings before any database or manager call.
 */
package com.app.skindiary;

import com.app.skindiary.bean.PatientBean;
import com.app.skindiary.db.DB;
import com.app.skindiary.manager.PatientsManager;
import com.app.skindiary.patient.PatientListAdapter;
import com.app.skindiary.utils.FirstLetterUtil;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.SortUtil;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the patient jobs: first letters, ordering, the manager's cache and the patient table. */
public class PatientRulesTest extends AppTest {

    /**
     * Gender is always 1 and the icon path is built from cId; the birth day digit is id % 9 + 1,
     * so it stays between 1 and 9, and for id 11 it is 2 + 1 = 3, the digit the table test reads
     * back.
     */
    private static PatientBean patient(int id, String cId, String name) {
        return new PatientBean(id, cId, "/a/" + cId + ".jpg", name, 1, "1990-01-0" + (id % 9 + 1));
    }

    /**
     * Keeps the iteration order of what it is given, so for a map's values it exposes the map's
     * own ordering.
     */
    private static List<String> names(Iterable<PatientBean> ps) {
        List<String> out = new ArrayList<>();
        for (PatientBean p : ps) {
            out.add(p.getPatientName());
        }
        return out;
    }

    /**
     * A null account means logged out and stores an empty account string, and the table test shows
     * those rows kept apart from any account's.
     */
    private void as(String account) {
        SharedUtil.putBoolean("isLogin", account != null);
        SharedUtil.putString("user_account", account == null ? "" : account);
    }

    @Test
    public void firstLettersOrderAndSections() {
        assertEquals("W", FirstLetterUtil.getFirstLetter("wang"));
        assertEquals("L", FirstLetterUtil.getFirstLetter("  Li"));
        // Chinese names give the initial of their reading, while a digit, an accented Latin
        // letter, blank text and null all fall into the '#' group.
        assertEquals("Z", FirstLetterUtil.getFirstLetter("张三"));
        assertEquals("A", FirstLetterUtil.getFirstLetter("阿明"));
        assertEquals("#", FirstLetterUtil.getFirstLetter("3床"));
        assertEquals("#", FirstLetterUtil.getFirstLetter("Émile"));
        assertEquals("#", FirstLetterUtil.getFirstLetter(" "));
        assertEquals("#", FirstLetterUtil.getFirstLetter(null));

        List<PatientBean> ps = new ArrayList<>();
        String[] in = {"Zed", "王五", "bob", "3床", "阿明", "Anna"};
        for (int i = 0; i < in.length; i++) {
            ps.add(patient(i + 1, "C" + i, in[i]));
        }
        // By first letter only; '#' (0x23) sorts before 'A'; equal letters keep their order.
        List<String> sorted = Arrays.asList("3床", "阿明", "Anna", "bob", "王五", "Zed");
        // The letters of the input are Z, W, B, #, A, A; the two A names sit at inputs 4 and 5 and
        // keep that order, giving keys C3, C4, C5, C2, C1, C0.
        Map<String, PatientBean> map = SortUtil.sortPatientsMap(new ArrayList<>(ps));
        assertEquals(sorted, names(map.values()));
        assertEquals(Arrays.asList("C3", "C4", "C5", "C2", "C1", "C0"), new ArrayList<>(map.keySet()));
        assertEquals(sorted, names(SortUtil.sortPatients(ps)));

        // The list's letter headers and the side bar's jump targets.
        PatientListAdapter adapter = new PatientListAdapter(app, new ArrayList<>(ps), null);
        // The asserted positions follow the sorted order (0 is #, 1 and 2 are A, 3 is B, 4 is W, 5
        // is Z), so positions 1 and 2 share a header and B starts a new one; a section gives its
        // first position, and a letter with no patient gives -1.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertFalse(adapter.getHeaderId(2) == adapter.getHeaderId(3));
        assertEquals(1, adapter.getPositionForSection('A'));
        assertEquals(4, adapter.getPositionForSection('W'));
        assertEquals(0, adapter.getPositionForSection('#'));
        assertEquals(-1, adapter.getPositionForSection('Q'));
    }

    @Test
    public void managerKeepsSortedCacheWrittenThrough() throws Exception {
        as("13800000001");
        PatientsManager m = PatientsManager.getInstance();
        // The manager starts out marked newest, and an add clears that mark.
        assertTrue(m.isDataNewest());
        assertTrue(m.addPatient(patient(5, "Z1", "Zed")));
        assertTrue(m.addPatient(patient(6, "B1", "Bo")));
        assertFalse(m.isDataNewest());
        // Bo (B) comes before Zed (Z) although it was added second, so the keys follow the
        // letters, not the order of adding.
        assertEquals(Arrays.asList("B1", "Z1"), new ArrayList<>(m.getPatients().keySet()));
        assertTrue(m.checkPatientExistByID("Z1"));
        // Lookup by cId matches exactly: case counts and null gives false.
        assertFalse(m.checkPatientExistByID("z1"));
        assertFalse(m.checkPatientExistByID(null));

        // An update copies onto the cached bean and re-sorts.
        PatientBean cached = m.getPatients().get("Z1");
        assertTrue(m.updatePatient(new PatientBean(5, "Z1", "", "Al", 0, "2001-02-03")));
        assertEquals("Al", cached.getPatientName());
        // Renaming to Al moves the letter from Z to A, which now puts Z1 ahead of B1.
        assertEquals(Arrays.asList("Z1", "B1"), new ArrayList<>(m.getPatients().keySet()));
        // Reading the table shows the birth date was written through as well as cached.
        assertEquals("2001-02-03", DB.getInstance(app).getPatientDatas().get("Z1").getPatientBirth());

        // A delete removes the patient from the cache and from the table.
        assertTrue(m.deletePatient(m.getPatients().get("B1")));
        assertFalse(m.checkPatientExistByID("B1"));
        assertNull(DB.getInstance(app).getPatientDatas().get("B1"));

        // A new manager (next start) reads the table back in order.
        m.addPatient(patient(7, "M1", "阿明"));
        // INSTANCE is private, so it is cleared through reflection; the next getInstance must then
        // build a manager that loads the table, and the two A names come back in the order
        // asserted.
        Field f = PatientsManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        assertEquals(Arrays.asList("Al", "阿明"), names(PatientsManager.getInstance().getPatients().values()));
        assertTrue(PatientsManager.getInstance().isDataNewest());
    }

    @Test
    public void patientTableRoundTripByOwner() throws Exception {
        DB db = DB.getInstance(app);
        as("13800000001");
        // savePatientRecord returns -1 on failure; every field is then read back, including the
        // birth digit worked out by the helper.
        assertTrue(db.savePatientRecord(patient(11, "A1", "Anna")) != -1);
        PatientBean back = db.getPatientDatas().get("A1");
        assertEquals(11, back.getId());
        assertEquals("Anna", back.getPatientName());
        assertEquals("/a/A1.jpg", back.getPatientIconPath());
        assertEquals(1, back.getPatientGender());
        assertEquals("1990-01-03", back.getPatientBirth());

        // Other accounts and guests do not see it; a guest's patients are the guest's.
        as("13900000002");
        assertTrue(db.getPatientDatas().isEmpty());
        // Logged out, the empty owner sees neither account's rows; the row it then saves is the
        // only one it lists.
        as(null);
        assertTrue(db.getPatientDatas().isEmpty());
        db.savePatientRecord(patient(12, "G1", "Guest"));
        assertEquals(Arrays.asList("G1"), new ArrayList<>(db.getPatientDatas().keySet()));
        as("13800000001");
        // Back on the first account, only its own row is listed and the guest row does not show.
        assertEquals(Arrays.asList("A1"), new ArrayList<>(db.getPatientDatas().keySet()));

        // Update and delete go by the server id; the owner stays.
        assertEquals(1, db.updateRecord(new PatientBean(11, "A1", "", "Anne", 0, "1991-05-06")));
        assertEquals(0, db.updateRecord(patient(99, "X", "Nobody")));
        back = db.queryPatientData(11);
        assertEquals("Anne", back.getPatientName());
        assertNull(db.queryPatientData(99)); // no such patient, though others exist
        assertEquals(0, back.getPatientGender());
        assertEquals("1991-05-06", db.getPatientDatas().get("A1").getPatientBirth());
        assertEquals(1, db.deletePatientRecord(11));
        assertEquals(0, db.deletePatientRecord(11));
        assertTrue(db.getPatientDatas().isEmpty());
        as(null);
        // The guest's row, id 12, is untouched by deleting id 11.
        assertEquals(1, db.getPatientDatas().size());
    }
}
