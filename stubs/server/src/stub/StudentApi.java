// Stand-in of the school's web API: the student's and parent's screens (timetable, grades, attendance and point history, announcements, rules, suggestions, clubs).
package stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StudentApi {
    private StudentApi() {}

    private static final Locale ID = new Locale("id", "ID");
    private static final String[] DAYS = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"};

    static void register(Router r) {
        r.post("/api/siswa/api_jadwal_siswa.php", "get_jadwal", StudentApi::jadwal);
        r.post("/api/siswa/api_riwayat_absen_siswa.php", "get_absen", StudentApi::riwayatAbsen);
        r.post("/api/siswa/api_riwayat_poin_siswa.php", "get_riwayat", StudentApi::riwayatPoin);
        r.post("/api/siswa/api_nilai_siswa.php", "get_nilai", StudentApi::nilaiSiswa);
        r.post("/api/siswa/api_tata_tertib_siswa.php", "get_rules", StudentApi::tataTertib);
        r.post("/api/siswa/api_input_saran.php", req -> inputSaran(req, "siswa", 5));
        r.post("/api/ortu/api_input_saran.php", req -> inputSaran(req, "ortu", 6));
        r.post("/api/siswa/api_ekskul_siswa.php", "get_my_ekskul", StudentApi::myEkskul);
        r.post("/api/siswa/api_ekskul_siswa.php", "get_riwayat_absen", StudentApi::absenEkskul);
        r.get("/api/guru/api_riwayat_ekskul_siswa.php", StudentApi::rekapEkskul);
        r.get("/api/ortu/api_riwayat_absen.php", StudentApi::riwayatAbsenOrtu);
        r.get("/api/ortu/api_nilai_siswa.php", StudentApi::nilaiOrtu);
    }

    // ---------------------------------------------------------------- shared look-ups

    /** The active school year (the row with is_aktif = 1). */
    static Map<String, Object> activeYear() {
        Map<String, Object> y = Db.row("SELECT * FROM tahun_ajaran WHERE is_aktif = 1 ORDER BY tahun_id DESC LIMIT 1");
        if (y == null) throw new ApiError("Tahun ajaran aktif belum diatur");
        return y;
    }

    /** "Semester Ganjil 2026/2027". */
    static String periode(Map<String, Object> y) {
        return "Semester " + y.get("semester") + " " + y.get("tahun_mulai") + "/" + y.get("tahun_selesai");
    }

    /** The student with its class, or an error answer when the NISN names none. */
    private static Map<String, Object> student(String nisn) {
        if (nisn.isEmpty()) throw new ApiError("NISN wajib diisi");
        Map<String, Object> s = Db.row("SELECT s.nisn, s.nama_lengkap, s.kelas_id, k.nama_kelas FROM siswa s"
                + " LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE s.nisn = ?", nisn);
        if (s == null) throw new ApiError("Data siswa tidak ditemukan");
        return s;
    }

    private static String fmt(Object isoDate, String pattern) {
        return LocalDate.parse(String.valueOf(isoDate)).format(DateTimeFormatter.ofPattern(pattern, ID));
    }

    /** "07:30:00" → "07:30"; null → "-". */
    private static String hm(Object time) {
        return time == null ? "-" : String.valueOf(time).substring(0, 5);
    }

    /** A grade as text without needless zeros ("85", "82.5"). */
    private static String num(BigDecimal v) {
        return v == null ? "-" : v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    // ---------------------------------------------------------------- timetable

    /** JadwalPelajaran: the class's lessons of the active year by day {Senin: [{jam, mapel, guru, ruang}], ...}. */
    static Object jadwal(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        if (s.get("kelas_id") == null) throw new ApiError("Siswa belum masuk kelas");
        Map<String, Object> year = activeYear();
        Map<String, Object> byDay = new LinkedHashMap<>();
        for (String day : DAYS) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> j : Db.rows("SELECT j.jam_mulai, j.jam_selesai, m.nama_mapel, g.nama_lengkap, j.ruang"
                    + " FROM jadwal j JOIN mapel m ON m.mapel_id = j.mapel_id JOIN guru g ON g.nip = j.nip_guru"
                    + " WHERE j.tahun_id = ? AND j.kelas_id = ? AND j.hari = ? ORDER BY j.jam_mulai",
                    year.get("tahun_id"), s.get("kelas_id"), day)) {
                items.add(Json.obj("jam", hm(j.get("jam_mulai")) + " - " + hm(j.get("jam_selesai")),
                        "mapel", j.get("nama_mapel"), "guru", j.get("nama_lengkap"),
                        "ruang", j.get("ruang") == null ? "-" : j.get("ruang")));
            }
            if (!items.isEmpty()) byDay.put(day, items); // a day without lessons is left out
        }
        return Json.ok("nama_kelas", s.get("nama_kelas"), "data", byDay);
    }

    // ---------------------------------------------------------------- attendance

    private static final String GREEN = "#4CAF50", ORANGE = "#FF9800", RED = "#F44336", GREY = "#9E9E9E";

    /** RiwayatAbsen: the student's days, newest first; an absence without a scan (Sakit/Izin/Alpa) is MANUAL. */
    static Object riwayatAbsen(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : Db.rows("SELECT * FROM absensi_siswa WHERE nisn = ? ORDER BY tanggal DESC", s.get("nisn"))) {
            String status = String.valueOf(a.get("status"));
            boolean manual = status.equals("Sakit") || status.equals("Izin") || status.equals("Alpa");
            String masuk = a.get("status_masuk") == null ? status : String.valueOf(a.get("status_masuk"));
            String pulang = status.equals("Bolos") ? "Bolos"
                    : a.get("status_pulang") == null ? "Belum Pulang" : String.valueOf(a.get("status_pulang"));
            data.add(Json.obj(
                    "tgl", a.get("tanggal"),
                    "tgl_display", fmt(a.get("tanggal"), "EEEE, d MMMM yyyy"),
                    "tipe_absensi", manual ? "MANUAL" : a.get("sumber"),
                    "status_manual", manual ? status : "",
                    "ket_manual", manual ? a.get("keterangan") : "",
                    "jam_masuk", hm(a.get("jam_masuk")),
                    "status_masuk", masuk,
                    "color_masuk", masuk.equals("Tepat Waktu") || masuk.equals("Hadir") ? GREEN : masuk.equals("Terlambat") ? ORANGE : GREY,
                    "jam_pulang", hm(a.get("jam_pulang")),
                    "status_pulang", pulang,
                    "color_pulang", pulang.equals("Pulang") ? GREEN : pulang.equals("Pulang Cepat") ? ORANGE
                            : pulang.equals("Bolos") ? RED : GREY));
        }
        return Json.ok("periode", periode(activeYear()), "data", data);
    }

    /** RiwayatAbsenOrtu (GET nisn): the child's days, newest first. */
    static Object riwayatAbsenOrtu(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : Db.rows("SELECT * FROM absensi_siswa WHERE nisn = ? ORDER BY tanggal DESC", s.get("nisn"))) {
            String status = String.valueOf(a.get("status"));
            boolean absent = status.equals("Sakit") || status.equals("Izin") || status.equals("Alpa");
            data.add(Json.obj(
                    "tanggal_absen", fmt(a.get("tanggal"), "EEEE, d MMM yyyy"),
                    "jam_masuk", hm(a.get("jam_masuk")),
                    "jam_pulang", hm(a.get("jam_pulang")),
                    "status_kehadiran", absent || a.get("status_masuk") == null ? status : a.get("status_masuk"),
                    "keterangan_pulang", absent ? "" : status.equals("Bolos") ? "Bolos"
                            : a.get("status_pulang") == null ? "Belum Pulang" : a.get("status_pulang")));
        }
        return Json.ok("data", data);
    }

    // ---------------------------------------------------------------- points and rules

    /** RiwayatPoin and RiwayatPoinOrtu: the student's points of the active year, newest first. */
    static Object riwayatPoin(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        Map<String, Object> year = activeYear();
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> p : Db.rows("SELECT ps.*, pm.nama, g.nama_lengkap AS pencatat FROM poin_siswa ps"
                + " LEFT JOIN poin_master pm ON pm.poin_id = ps.poin_id LEFT JOIN guru g ON g.nip = ps.nip_pencatat"
                + " WHERE ps.nisn = ? AND ps.tahun_id = ? ORDER BY ps.tanggal DESC, ps.jam_catat DESC, ps.id DESC",
                s.get("nisn"), year.get("tahun_id"))) {
            boolean violation = "pelanggaran".equals(p.get("jenis"));
            String ket = String.valueOf(p.get("keterangan"));
            data.add(Json.obj(
                    "tgl", p.get("tanggal"),
                    "tgl_display", fmt(p.get("tanggal"), "EEEE, d MMMM yyyy"),
                    "waktu_input", p.get("tanggal") + " " + p.get("jam_catat"),
                    "desc", p.get("nama") != null ? p.get("nama") : ket,
                    "skor", String.valueOf(p.get("poin")),
                    "kategori", violation ? "Pelanggaran" : "Kebaikan",
                    "tanda", violation ? "+" : "-",
                    "catatan", ket,
                    "pencatat", p.get("pencatat") == null ? "Sistem" : p.get("pencatat")));
        }
        return Json.ok("periode", periode(year), "data", data);
    }

    /** TataTertib: the active catalogue; violations as PELANGGARAN, good deeds as PRESTASI. */
    static Object tataTertib(Req req) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> p : Db.rows("SELECT * FROM poin_master WHERE aktif = 1 ORDER BY jenis DESC, poin, poin_id"))
            data.add(Json.obj("deskripsi", p.get("nama"), "poin", String.valueOf(p.get("poin")),
                    "tipe", "pelanggaran".equals(p.get("jenis")) ? "PELANGGARAN" : "PRESTASI"));
        return Json.ok("periode", "Tahun Ajaran " + activeYear().get("tahun_mulai") + "/" + activeYear().get("tahun_selesai"),
                "data", data);
    }

    // ---------------------------------------------------------------- grades

    /** The student's grades of the active year: mapel_id → jenis_nilai → value, subjects in order. */
    private static Map<Object, Map<String, BigDecimal>> grades(String nisn, Object tahunId) {
        Map<Object, Map<String, BigDecimal>> out = new LinkedHashMap<>();
        for (Map<String, Object> n : Db.rows("SELECT mapel_id, jenis_nilai, nilai FROM nilai WHERE nisn = ? AND tahun_id = ?"
                + " AND nilai IS NOT NULL ORDER BY mapel_id, jenis_nilai", nisn, tahunId))
            out.computeIfAbsent(n.get("mapel_id"), k -> new LinkedHashMap<>()).put(String.valueOf(n.get("jenis_nilai")),
                    (BigDecimal) n.get("nilai"));
        return out;
    }

    /** Positional list [{nilai}] of "<kind> 1".."<kind> 5", "-" for a gap, up to the last one given. */
    private static List<Object> series(Map<String, BigDecimal> g, String kind) {
        int last = 0;
        for (int i = 1; i <= 5; i++) if (g.containsKey(kind + " " + i)) last = i;
        List<Object> out = new ArrayList<>();
        for (int i = 1; i <= last; i++) out.add(Json.obj("nilai", num(g.get(kind + " " + i))));
        return out;
    }

    private static BigDecimal avg(List<BigDecimal> vs) {
        if (vs.isEmpty()) return null;
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal v : vs) sum = sum.add(v);
        return sum.divide(BigDecimal.valueOf(vs.size()), 2, RoundingMode.HALF_UP);
    }

    /** Final grade: the mean of the parts given (average of assignments, average of tests, mid-term, final). */
    private static BigDecimal nilaiAkhir(Map<String, BigDecimal> g) {
        List<BigDecimal> tugas = new ArrayList<>(), uh = new ArrayList<>(), parts = new ArrayList<>();
        g.forEach((k, v) -> { if (k.startsWith("Tugas")) tugas.add(v); else if (k.startsWith("UH")) uh.add(v); });
        if (avg(tugas) != null) parts.add(avg(tugas));
        if (avg(uh) != null) parts.add(avg(uh));
        if (g.get("UTS") != null) parts.add(g.get("UTS"));
        if (g.get("UAS") != null) parts.add(g.get("UAS"));
        BigDecimal a = avg(parts);
        return a == null ? null : a.setScale(1, RoundingMode.HALF_UP);
    }

    /** NilaiSiswa: every subject of the class's timetable with its grades of the active year. */
    static Object nilaiSiswa(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        Map<String, Object> year = activeYear();
        Map<Object, Map<String, BigDecimal>> grades = grades(String.valueOf(s.get("nisn")), year.get("tahun_id"));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> m : Db.rows("SELECT m.mapel_id, m.nama_mapel, m.kkm, MIN(g.nama_lengkap) AS guru FROM mapel m"
                + " JOIN jadwal j ON j.mapel_id = m.mapel_id AND j.kelas_id = ? AND j.tahun_id = ?"
                + " JOIN guru g ON g.nip = j.nip_guru GROUP BY m.mapel_id, m.nama_mapel, m.kkm ORDER BY m.mapel_id",
                s.get("kelas_id"), year.get("tahun_id"))) {
            Map<String, BigDecimal> g = grades.getOrDefault(m.get("mapel_id"), Map.of());
            data.add(Json.obj("nama_mapel", m.get("nama_mapel"), "guru", m.get("guru"), "kkm", String.valueOf(m.get("kkm")),
                    "tugas", series(g, "Tugas"), "uh", series(g, "UH"),
                    "uts", num(g.get("UTS")), "uas", num(g.get("UAS")), "nilai_akhir", num(nilaiAkhir(g))));
        }
        return Json.ok("periode", periode(year), "data", data);
    }

    /** NilaiSiswaOrtu (GET nisn): the subjects the child has grades in, each with its grades as "85.00". */
    static Object nilaiOrtu(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        Map<String, Object> year = activeYear();
        List<Object> data = new ArrayList<>();
        for (Map.Entry<Object, Map<String, BigDecimal>> e : grades(String.valueOf(s.get("nisn")), year.get("tahun_id")).entrySet()) {
            Map<String, Object> m = Db.row("SELECT nama_mapel, kkm FROM mapel WHERE mapel_id = ?", e.getKey());
            List<Object> detail = new ArrayList<>();
            for (String kind : sortedKinds(e.getValue()))
                detail.add(Json.obj("jenis", kind, "nilai", e.getValue().get(kind).setScale(2, RoundingMode.HALF_UP).toPlainString()));
            data.add(Json.obj("nama_mapel", m.get("nama_mapel"), "kkm", String.valueOf(m.get("kkm")), "detail_nilai", detail));
        }
        return Json.ok("semester_info", periode(year), "data", data);
    }

    /** Tugas 1..5, UH 1..5, UTS, UAS. */
    private static List<String> sortedKinds(Map<String, BigDecimal> g) {
        List<String> order = new ArrayList<>();
        for (String k : new String[] {"Tugas", "UH"}) for (int i = 1; i <= 5; i++) if (g.containsKey(k + " " + i)) order.add(k + " " + i);
        for (String k : new String[] {"UTS", "UAS"}) if (g.containsKey(k)) order.add(k);
        return order;
    }

    // ---------------------------------------------------------------- suggestions

    /** InputSaran: username + kategori + isi_saran from a student (role 5) or a parent (role 6), stored in saran. */
    static Object inputSaran(Req req, String pengirim, int role) {
        String username = req.p("username").trim(), kategori = req.p("kategori").trim(), isi = req.p("isi_saran").trim();
        if (username.isEmpty()) return Json.err("Sesi tidak valid");
        if (kategori.isEmpty()) return Json.err("Kategori wajib diisi");
        if (kategori.length() > 60) return Json.err("Kategori terlalu panjang (maks. 60 huruf)");
        if (isi.length() < 10) return Json.err("Isi saran minimal 10 huruf");
        if (isi.length() > 500) return Json.err("Isi saran maksimal 500 huruf");
        Map<String, Object> u = Db.row("SELECT user_id, role_id FROM users WHERE username = ? AND status_akun = 'Aktif'", username);
        if (u == null) return Json.err("Pengguna tidak ditemukan");
        if (((Number) u.get("role_id")).intValue() != role)
            return Json.err("Akun ini bukan akun " + (role == 5 ? "siswa" : "orang tua"));
        Db.insert("INSERT INTO saran (user_id, pengirim_role, kategori, isi_saran) VALUES (?, ?, ?, ?)",
                u.get("user_id"), pengirim, kategori, isi);
        return Json.ok("message", "Terima kasih, saran Anda telah terkirim");
    }

    // ---------------------------------------------------------------- clubs

    /** EkskulSiswa: the student's active clubs with their coaches and the count of "Hadir"; none → a non-success answer. */
    static Object myEkskul(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : Db.rows("SELECT e.ekskul_id, e.nama_ekskul, a.nama_kelompok FROM anggota_ekskul a"
                + " JOIN ekskul e ON e.ekskul_id = a.ekskul_id WHERE a.nisn = ? AND a.status_anggota = 'Aktif' ORDER BY e.nama_ekskul",
                s.get("nisn"))) {
            String kelompok = String.valueOf(a.get("nama_kelompok"));
            List<String> names = new ArrayList<>();
            for (Map<String, Object> g : Db.rows("SELECT g.nama_lengkap FROM pembina_ekskul p JOIN guru g ON g.nip = p.nip"
                    + " WHERE p.ekskul_id = ? AND (p.nama_kelompok = ? OR p.nama_kelompok = '') ORDER BY p.id", a.get("ekskul_id"), kelompok))
                names.add(String.valueOf(g.get("nama_lengkap")));
            int hadir = Db.num("SELECT COUNT(*) FROM absen_ekskul x JOIN kegiatan_ekskul k ON k.kegiatan_id = x.kegiatan_id"
                    + " WHERE x.nisn = ? AND k.ekskul_id = ? AND x.status_kehadiran = 'Hadir'", s.get("nisn"), a.get("ekskul_id"));
            data.add(Json.obj("ekskul_id", String.valueOf(a.get("ekskul_id")), "nama_ekskul", a.get("nama_ekskul"),
                    "nama_kelompok", kelompok.isEmpty() ? null : kelompok,
                    "nama_pembina", names.isEmpty() ? "-" : String.join(", ", names), "jumlah_hadir", String.valueOf(hadir)));
        }
        if (data.isEmpty()) return Json.err("Belum terdaftar di ekstrakurikuler manapun");
        return Json.ok("data", data);
    }

    /** DetailAbsenEkskul: the student's attendance at each meeting of one club, newest first; none → non-success. */
    static Object absenEkskul(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        int ekskulId = req.i("ekskul_id", 0);
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> k : Db.rows("SELECT k.tanggal, k.materi, k.jam_mulai, k.jam_selesai, x.status_kehadiran"
                + " FROM absen_ekskul x JOIN kegiatan_ekskul k ON k.kegiatan_id = x.kegiatan_id"
                + " WHERE x.nisn = ? AND k.ekskul_id = ? ORDER BY k.tanggal DESC, k.jam_mulai DESC", s.get("nisn"), ekskulId))
            data.add(Json.obj("tanggal_format", fmt(k.get("tanggal"), "d MMM yyyy"), "materi", k.get("materi"),
                    "jam_mulai", hm(k.get("jam_mulai")), "jam_selesai", hm(k.get("jam_selesai")),
                    "status_kehadiran", k.get("status_kehadiran")));
        if (data.isEmpty()) return Json.err("Belum ada riwayat.");
        return Json.ok("data", data);
    }

    /** RiwayatEkskulSiswa (GET nisn): each club of the student with its Hadir/Sakit/Izin/Alpa totals, as text. */
    static Object rekapEkskul(Req req) {
        Map<String, Object> s = student(req.p("nisn").trim());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : Db.rows("SELECT e.ekskul_id, e.nama_ekskul, a.nama_kelompok,"
                + " SUM(CASE WHEN x.status_kehadiran = 'Hadir' THEN 1 ELSE 0 END) AS hadir,"
                + " SUM(CASE WHEN x.status_kehadiran = 'Sakit' THEN 1 ELSE 0 END) AS sakit,"
                + " SUM(CASE WHEN x.status_kehadiran = 'Izin' THEN 1 ELSE 0 END) AS izin,"
                + " SUM(CASE WHEN x.status_kehadiran = 'Alpa' THEN 1 ELSE 0 END) AS alpa"
                + " FROM anggota_ekskul a JOIN ekskul e ON e.ekskul_id = a.ekskul_id"
                + " LEFT JOIN kegiatan_ekskul k ON k.ekskul_id = a.ekskul_id"
                + " LEFT JOIN absen_ekskul x ON x.kegiatan_id = k.kegiatan_id AND x.nisn = a.nisn"
                + " WHERE a.nisn = ? GROUP BY e.ekskul_id, e.nama_ekskul, a.nama_kelompok ORDER BY e.nama_ekskul", s.get("nisn"))) {
            String kelompok = String.valueOf(a.get("nama_kelompok"));
            data.add(Json.obj("ekskul_id", String.valueOf(a.get("ekskul_id")), "nama_ekskul", a.get("nama_ekskul"),
                    "kelompok", kelompok.isEmpty() ? "-" : kelompok,
                    "hadir", String.valueOf(a.get("hadir")), "sakit", String.valueOf(a.get("sakit")),
                    "izin", String.valueOf(a.get("izin")), "alpa", String.valueOf(a.get("alpa"))));
        }
        return Json.ok("data", data);
    }
}
