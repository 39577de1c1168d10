// Stand-in of the school's web API: the duty desk's QR and face attendance and face enrollment.
package stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DutyDeskApi {
    private DutyDeskApi() {}

    static void register(Router r) {
        // ScanQRSiswaActivity (the duty teacher) and ScanQRKepsekActivity (the principal)
        r.post("/api/guru/api_absensi_siswa_piket.php", "scan_qr", req -> scan(req, req.p("nisn"), req.p("type"), "QR"));
        r.post("/api/kepsek/api_scan_piket.php", "scan_qr", req -> scan(req, req.p("nisn"), req.p("type"), "KEPSEK"));
        // today's recap that ScanQRSiswa caches for its offline duplicate check (IzinPulangCepat and RekapAbsensiPiket read it too)
        r.post("/api/guru/api_piket_rekap.php", "get_rekap_harian", DutyDeskApi::rekapHarian);
        // FaceRecognitionActivity
        r.get("/api/guru/api_get_semua_biometrik.php", DutyDeskApi::semuaBiometrik);
        r.post("/api/guru/api_absen_wajah.php", DutyDeskApi::absenWajah);
        // CariSiswaEnrollmentActivity and FaceEnrollmentActivity
        r.get("/api/guru/api_get_siswa_enrollment.php", DutyDeskApi::siswaEnrollment);
        r.post("/api/guru/api_simpan_biometrik.php", DutyDeskApi::simpanBiometrik);
    }

    private static final String SISWA = "SELECT s.nisn, s.nama_lengkap, s.status_akun, k.nama_kelas FROM siswa s"
            + " LEFT JOIN kelas k ON k.kelas_id = s.kelas_id";

    private static String hm(Object time) { return time == null ? "-" : time.toString().substring(0, 5); }

    private static String setting(String key, String def) {
        String v = Db.str("SELECT nilai FROM pengaturan_sekolah WHERE kunci = ?", key);
        return v.isEmpty() ? def : v;
    }

    /** Stores an exit scan on the day's row a (null: none yet) and answers its status_pulang; also the offline sync's. */
    static String storeExit(String nisn, LocalDate day, LocalTime t, Map<String, Object> a, String sumber, String nip) {
        boolean early = t.isBefore(LocalTime.parse(setting("jam_pulang", "14:00:00")));
        String statusPulang = early ? "Pulang Cepat" : "Pulang";
        if (a == null)  // leaving without an entry scan, as the app's offline recap counts it
            Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_pulang, status, status_pulang, sumber, nip_pencatat)"
                    + " VALUES (?, ?, ?, 'Pulang Cepat', ?, ?, ?)", nisn, day, t, statusPulang, sumber, nip);
        else
            Db.exec("UPDATE absensi_siswa SET jam_pulang = ?, status_pulang = ?,"
                    + " status = CASE WHEN jam_masuk IS NULL THEN 'Pulang Cepat' ELSE status END WHERE absen_id = ?",
                    t, statusPulang, a.get("absen_id"));
        return statusPulang;
    }

    /** The recording officer: an active teacher / principal account with this NIP. */
    private static void needOfficer(String nip) {
        if (nip.isBlank() || Db.num("SELECT COUNT(*) FROM guru g JOIN users u ON u.user_id = g.user_id"
                + " WHERE g.nip = ? AND u.status_akun = 'Aktif'", nip.trim()) == 0)
            throw new ApiError("Sesi petugas tidak valid. Silakan login ulang.");
    }

    /** A QR scan: the code is the student's NISN or card code; type masuk | pulang. */
    private static Object scan(Req req, String code, String type, String sumber) {
        code = code.trim();
        if (code.isEmpty()) return Json.err("Kode QR kosong");
        Map<String, Object> s = Db.row(SISWA + " WHERE s.nisn = ? OR s.kode_qr = ?", code, code);
        if (s == null) return Json.err("QR TIDAK DIKENAL: " + code + " bukan kartu siswa terdaftar");
        return record(req, s, type, sumber);
    }

    /** Records entry or exit for today; answers success, warning (already recorded, text has SUDAH) or error. */
    private static Object record(Req req, Map<String, Object> s, String type, String sumber) {
        String nip = req.p("nip").trim();
        needOfficer(nip);
        String nisn = (String) s.get("nisn");
        String nama = (String) s.get("nama_lengkap");
        String kelas = s.get("nama_kelas") == null ? "-" : (String) s.get("nama_kelas");
        if (!"Aktif".equalsIgnoreCase(String.valueOf(s.get("status_akun"))))
            return Json.err(nama + " bukan siswa aktif");
        String jenis = type.trim().toLowerCase();
        if (!jenis.equals("masuk") && !jenis.equals("pulang")) return Json.err("Jenis absen tidak valid: " + type);

        LocalDate today = LocalDate.now();
        LocalTime now = LocalTime.now().withNano(0);
        Map<String, Object> a = Db.row("SELECT absen_id, jam_masuk, jam_pulang, status FROM absensi_siswa WHERE nisn = ? AND tanggal = ?",
                nisn, today);
        String message;
        if (jenis.equals("masuk")) {
            if (a != null && a.get("jam_masuk") != null)
                return Json.obj("status", "warning", "message",
                        nama + " SUDAH absen masuk hari ini (" + hm(a.get("jam_masuk")) + ")", "nama", nama, "kelas", kelas);
            boolean late = now.isAfter(LocalTime.parse(setting("jam_masuk", "07:15:00")));
            String status = late ? "Terlambat" : "Hadir";
            String statusMasuk = late ? "Terlambat" : "Tepat Waktu";
            if (a == null)
                Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk, sumber, nip_pencatat)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)", nisn, today, now, status, statusMasuk, sumber, nip);
            else
                Db.exec("UPDATE absensi_siswa SET jam_masuk = ?, status = ?, status_masuk = ?, sumber = ?, nip_pencatat = ?"
                        + " WHERE absen_id = ?", now, status, statusMasuk, sumber, nip, a.get("absen_id"));
            message = "MASUK BERHASIL: " + nama + " (" + kelas + ") " + hm(now) + " - " + statusMasuk;
        } else {
            if (a != null && a.get("jam_pulang") != null)
                return Json.obj("status", "warning", "message",
                        nama + " SUDAH absen pulang hari ini (" + hm(a.get("jam_pulang")) + ")", "nama", nama, "kelas", kelas);
            String statusPulang = storeExit(nisn, today, now, a, sumber, nip);
            message = "PULANG BERHASIL: " + nama + " (" + kelas + ") " + hm(now) + " - " + statusPulang;
        }
        int userId = req.i("user_id", 0);
        Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi) VALUES (?, 'tambah', 'Absensi Piket', ?)",
                Db.num("SELECT COUNT(*) FROM users WHERE user_id = ?", userId) > 0 ? userId : null,
                "Scan " + sumber + " " + jenis + ": " + nama + " (" + nisn + ")");
        return Json.ok("message", message, "nama", nama, "kelas", kelas, "jam", hm(now));
    }

    /** The day's roster (all active students, or one class) with each one's scan times and status, and a summary. */
    private static Object rekapHarian(Req req) {
        LocalDate day;
        try {
            day = req.p("tanggal").isBlank() ? LocalDate.now() : LocalDate.parse(req.p("tanggal").trim());
        } catch (DateTimeParseException e) {
            return Json.err("Format tanggal tidak valid (yyyy-MM-dd)");
        }
        String kelasId = req.p("kelas_id").trim();
        List<Map<String, Object>> rows = Db.rows(
                "SELECT s.nisn, s.kode_qr, s.nama_lengkap, k.nama_kelas, a.status, a.jam_masuk, a.jam_pulang, a.keterangan"
                        + " FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id"
                        + " LEFT JOIN absensi_siswa a ON a.nisn = s.nisn AND a.tanggal = ?"
                        + " WHERE s.status_akun = 'Aktif' AND (? = '' OR CAST(s.kelas_id AS VARCHAR) = ?)"
                        + " ORDER BY k.tingkat, k.nama_kelas, s.nama_lengkap", day, kelasId, kelasId);
        Map<String, Integer> sum = new LinkedHashMap<>();
        for (String k : new String[]{"total", "hadir", "belum_scan_masuk", "belum_scan_pulang", "terlambat", "pulang_cepat",
                "sakit", "izin", "alpa"}) sum.put(k, 0);
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String status = r.get("status") == null ? "Belum Absen" : (String) r.get("status");
            boolean masuk = r.get("jam_masuk") != null, pulang = r.get("jam_pulang") != null;
            sum.merge("total", 1, Integer::sum);
            if (status.equals("Hadir") || status.equals("Terlambat")) sum.merge("hadir", 1, Integer::sum);
            if (!masuk && status.equals("Belum Absen")) sum.merge("belum_scan_masuk", 1, Integer::sum);
            if (masuk && !pulang && !status.equals("Sakit") && !status.equals("Izin")) sum.merge("belum_scan_pulang", 1, Integer::sum);
            if (status.equals("Terlambat")) sum.merge("terlambat", 1, Integer::sum);
            if (status.equals("Pulang Cepat")) sum.merge("pulang_cepat", 1, Integer::sum);
            if (status.equals("Sakit")) sum.merge("sakit", 1, Integer::sum);
            if (status.equals("Izin")) sum.merge("izin", 1, Integer::sum);
            if (status.equals("Alpa") || status.equals("Bolos")) sum.merge("alpa", 1, Integer::sum);
            data.add(Json.obj("nisn", r.get("nisn"), "kode_qr", r.get("kode_qr"), "nama_lengkap", r.get("nama_lengkap"),
                    "nama_kelas", r.get("nama_kelas"), "status", status, "jam_masuk", hm(r.get("jam_masuk")),
                    "jam_pulang", hm(r.get("jam_pulang")), "keterangan", r.get("keterangan") == null ? "" : r.get("keterangan")));
        }
        return Json.ok("tanggal", day.toString(), "summary", sum, "data", data);
    }

    /** Every enrolled face of an active student: nisn, nama, vektor (numbers). */
    private static Object semuaBiometrik(Req req) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> r : Db.rows("SELECT w.nisn, s.nama_lengkap, w.vektor FROM wajah_siswa w"
                + " JOIN siswa s ON s.nisn = w.nisn WHERE s.status_akun = 'Aktif' ORDER BY s.nama_lengkap"))
            data.add(Json.obj("nisn", r.get("nisn"), "nama", r.get("nama_lengkap"), "vektor", Json.parse((String) r.get("vektor"))));
        return Json.ok("jumlah", data.size(), "data", data);
    }

    /** A recognised face: nisn + jenis_absen Masuk | Pulang, recorded as a face scan. */
    private static Object absenWajah(Req req) {
        String nisn = req.p("nisn").trim();
        Map<String, Object> s = Db.row(SISWA + " WHERE s.nisn = ?", nisn);
        if (s == null) return Json.err("Siswa dengan NISN " + nisn + " tidak ditemukan");
        if (Db.num("SELECT COUNT(*) FROM wajah_siswa WHERE nisn = ?", nisn) == 0)
            return Json.err("Wajah " + s.get("nama_lengkap") + " belum direkam");
        return record(req, s, req.p("jenis_absen"), "WAJAH");
    }

    /** Active students with their enrollment state (is_enrolled 1 | 0). */
    private static Object siswaEnrollment(Req req) {
        return Json.ok("data", Db.rows("SELECT s.nisn, s.nama_lengkap AS nama, k.nama_kelas AS kelas,"
                + " CASE WHEN w.nisn IS NULL THEN 0 ELSE 1 END AS is_enrolled"
                + " FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id LEFT JOIN wajah_siswa w ON w.nisn = s.nisn"
                + " WHERE s.status_akun = 'Aktif' ORDER BY k.tingkat, k.nama_kelas, s.nama_lengkap"));
    }

    /** FaceEnrollment: stores (or replaces) a student's face vector, a JSON array of numbers. */
    private static Object simpanBiometrik(Req req) {
        String nisn = req.need("nisn");
        String nip = req.p("nip").trim();
        needOfficer(nip);
        Map<String, Object> s = Db.row(SISWA + " WHERE s.nisn = ?", nisn);
        if (s == null || !"Aktif".equalsIgnoreCase(String.valueOf(s.get("status_akun"))))
            return Json.err("Siswa dengan NISN " + nisn + " tidak ditemukan");
        Object v;
        try {
            v = req.json("vektor");
        } catch (IllegalArgumentException e) {
            return Json.err("Data vektor wajah rusak");
        }
        if (!(v instanceof List) || ((List<?>) v).isEmpty()) return Json.err("Data vektor wajah kosong");
        List<?> vec = (List<?>) v;
        double norm = 0;
        for (Object x : vec) {
            if (!(x instanceof BigDecimal)) return Json.err("Data vektor wajah rusak");
            norm += ((BigDecimal) x).doubleValue() * ((BigDecimal) x).doubleValue();
        }
        if (norm == 0) return Json.err("Data vektor wajah kosong");
        // every stored vector must have the model's size, or the face scanner cannot compare them
        for (Map<String, Object> o : Db.rows("SELECT vektor FROM wajah_siswa WHERE nisn <> ?", nisn)) {
            int size = ((List<?>) Json.parse((String) o.get("vektor"))).size();
            if (size != vec.size()) return Json.err("Ukuran vektor wajah (" + vec.size() + ") tidak sesuai model (" + size + ")");
        }
        int sampel = Math.max(1, req.i("jumlah_sampel", 1));
        Db.exec("MERGE INTO wajah_siswa (nisn, vektor, jumlah_sampel, nip_perekam, updated_at) KEY (nisn)"
                + " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", nisn, Json.write(vec), sampel, nip);
        return Json.ok("message", "Wajah " + s.get("nama_lengkap") + " berhasil direkam", "nisn", nisn, "jumlah_sampel", sampel);
    }
}
