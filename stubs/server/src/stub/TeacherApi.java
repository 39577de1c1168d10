// Stand-in of the school's web API: the teacher's schedule, teaching journal, grades, lesson plans (RPM), profile settings and the teacher's own attendance.
package stub;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also the offline sync of SyncWorker: teacher and principal attendance, the duty desk's scans and early-leave
 * permits (mode sync_* on api_absen_native, api_absen_kepsek and api_absensi_siswa_piket).
 */
final class TeacherApi {
    private TeacherApi() {}

    static final String[] HARI = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};
    private static final String[] BULAN = {"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des"};
    static final List<String> RPM_FILES =
            List.of("file_analisis_minggu", "file_cp", "file_atp", "file_prota", "file_promes", "file_promes_genap");
    private static final List<String> JENIS_NILAI = List.of("Tugas 1", "Tugas 2", "Tugas 3", "Tugas 4", "Tugas 5",
            "UH 1", "UH 2", "UH 3", "UH 4", "UH 5", "UTS", "UAS");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Router r) {
        r.post("/api/guru/api_jadwal_mengajar.php", TeacherApi::jadwalMengajar);
        r.post("/api/guru/api_input_jurnal.php", TeacherApi::inputJurnal);
        r.post("/api/guru/api_riwayat_jurnal.php", "init", TeacherApi::riwayatInit);
        r.post("/api/guru/api_riwayat_jurnal.php", "data", TeacherApi::riwayatData);
        r.get("/api/guru/api_cetak_jurnal_android.php", TeacherApi::cetakJurnal);
        r.post("/api/kepsek/api_laporan_jurnal.php", "detail_mingguan_guru", TeacherApi::detailMingguanGuru);
        r.post("/api/guru/api_input_nilai.php", "get_filters", TeacherApi::nilaiFilters);
        r.post("/api/guru/api_input_nilai.php", "get_siswa", TeacherApi::nilaiSiswa);
        r.post("/api/guru/api_input_nilai.php", "submit_nilai", TeacherApi::nilaiSubmit);
        r.post("/api/guru/api_rpm_guru.php", "get_mapel", TeacherApi::rpmMapel);
        r.post("/api/guru/api_rpm_guru.php", "get_kelas_by_mapel", TeacherApi::rpmKelas);
        r.post("/api/guru/api_rpm_guru.php", "get_data", TeacherApi::rpmData);
        r.post("/api/guru/api_rpm_guru.php", "delete_multi_rpm", TeacherApi::rpmDelete);
        r.post("/api/guru/api_rpm_guru.php", "upload", TeacherApi::rpmUpload);
        r.post("/api/guru/api_pengaturan.php", "get_data", TeacherApi::profil);
        r.post("/api/guru/api_pengaturan.php", "update_data", TeacherApi::profilUpdate);
        r.post("/api/guru/api_absen_native.php", "check_status", TeacherApi::checkStatus);
        r.post("/api/guru/api_absen_native.php", "submit_absen", TeacherApi::submitAbsen);
        r.post("/api/guru/api_absen_native.php", "sync_offline_guru", TeacherApi::syncAbsenGuru);
        r.post("/api/kepsek/api_absen_kepsek.php", "sync_offline_kepsek", TeacherApi::syncAbsenGuru);
        r.post("/api/guru/api_absensi_siswa_piket.php", "sync_offline", TeacherApi::syncScan);
        r.post("/api/guru/api_absensi_siswa_piket.php", "sync_pulang_cepat", TeacherApi::syncPulangCepat);
    }

    // ---------------------------------------------------------------- helpers

    static String hari(LocalDate d) { return HARI[d.getDayOfWeek().getValue() - 1]; }

    static int activeYear() { return Db.num("SELECT tahun_id FROM tahun_ajaran WHERE is_aktif = 1"); }

    /** The teacher's row (nip, nama_lengkap, user_id); an error answer when the NIP is unknown. */
    static Map<String, Object> guru(String nip) {
        Map<String, Object> g = Db.row("SELECT nip, nama_lengkap, user_id FROM guru WHERE nip = ?", nip.trim());
        if (g == null) throw new ApiError("Data guru tidak ditemukan");
        return g;
    }

    /** The teacher by nip, else by user_id (InputNilai sends both). */
    static String nipOf(Req req) {
        String nip = req.p("nip").trim();
        if (nip.isEmpty() && req.i("user_id", 0) > 0)
            nip = Db.str("SELECT nip FROM guru WHERE user_id = ?", req.i("user_id", 0));
        return guru(nip).get("nip").toString();
    }

    static String hm(Object time) { return time == null ? "-" : time.toString().substring(0, 5); }

    static String tanggalId(LocalDate d) {
        return hari(d) + ", " + String.format("%02d", d.getDayOfMonth()) + " " + BULAN[d.getMonthValue() - 1] + " " + d.getYear();
    }

    static LocalDate date(String s, String what) {
        try {
            return LocalDate.parse(s.trim());
        } catch (RuntimeException e) {
            throw new ApiError(what + " tidak valid");
        }
    }

    static String tahunLabel(Map<String, Object> t) {
        return t.get("tahun_mulai") + "/" + t.get("tahun_selesai") + " " + t.get("semester");
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dbl(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String setting(String key) { return Db.str("SELECT nilai FROM pengaturan_sekolah WHERE kunci = ?", key); }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "Terlambat" after the school's start time, else "Hadir". */
    static boolean late(LocalTime t) {
        String jm = setting("jam_masuk");
        return !jm.isEmpty() && t.isAfter(LocalTime.parse(jm));
    }

    // ---------------------------------------------------------------- schedule and journal

    /** The teacher's lessons of a school year, optionally of one day, in week order. */
    static List<Map<String, Object>> lessons(String nip, int tahunId, String hari) {
        List<Map<String, Object>> rows = Db.rows(
                "SELECT j.jadwal_id, j.hari, j.jam_ke, j.jam_mulai, j.jam_selesai, m.nama_mapel, k.nama_kelas"
                        + " FROM jadwal j JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id"
                        + " WHERE j.nip_guru = ? AND j.tahun_id = ?" + (hari == null ? "" : " AND j.hari = ?")
                        + " ORDER BY j.jam_mulai",
                hari == null ? new Object[] {nip, tahunId} : new Object[] {nip, tahunId, hari});
        rows.sort(Comparator.comparingInt(r -> List.of(HARI).indexOf(str(r.get("hari")))));
        return rows;
    }

    static Map<String, Object> jurnalOf(Object jadwalId, LocalDate d) {
        return Db.row("SELECT jurnal_id, materi, status_absensi, jam_input FROM jurnal WHERE jadwal_id = ? AND tanggal = ?",
                jadwalId, d);
    }

    static String jam(Map<String, Object> l) { return hm(l.get("jam_mulai")) + " - " + hm(l.get("jam_selesai")); }

    /** Whether the lesson on date d has not started yet. */
    static boolean notYet(Map<String, Object> l, LocalDate d) {
        LocalDate today = LocalDate.now();
        return d.isAfter(today) || d.equals(today) && LocalTime.now().isBefore(LocalTime.parse(str(l.get("jam_mulai"))));
    }

    /** JadwalMengajar: nip, hari ("" today, "Semua", or a day) → this week's lessons with their journal state. */
    static Object jadwalMengajar(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        LocalDate today = LocalDate.now();
        String hari = req.p("hari").trim();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : lessons(nip, activeYear(), hari.equals("Semua") ? null : hari.isEmpty() ? hari(today) : hari)) {
            LocalDate d = today.with(DayOfWeek.MONDAY).plusDays(List.of(HARI).indexOf(str(l.get("hari"))));
            Map<String, Object> j = jurnalOf(l.get("jadwal_id"), d);
            String state, btn;
            if (d.equals(today)) {
                if (j != null) { state = "DONE_EDITABLE"; btn = "EDIT JURNAL"; }
                else if (notYet(l, d)) { state = "LOCKED"; btn = "BELUM DIMULAI"; }
                else { state = "OPEN"; btn = "ISI JURNAL"; }
            } else if (d.isBefore(today)) {
                if (j != null) { state = "DONE_LOCKED"; btn = "SELESAI"; } else { state = "MISSED"; btn = "TERLEWAT"; }
            } else { state = "OTHER_DAY"; btn = "BUKAN HARINYA"; }
            out.add(Json.obj("jadwal_id", l.get("jadwal_id"), "hari", l.get("hari"), "mapel", l.get("nama_mapel"),
                    "kelas", l.get("nama_kelas"), "jam", jam(l), "status_jurnal", j == null ? "Belum Absen" : "Sudah Absen",
                    "materi", j == null ? "-" : j.get("materi"), "state", state, "btn_text", btn));
        }
        return Json.ok("data", out);
    }

    /** InputJurnal: one journal (topic, note, location, one or two Base64 photos) for today's lesson. */
    static Object inputJurnal(Req req) throws Exception {
        String nip = guru(req.p("nip")).get("nip").toString();
        Map<String, Object> l = Db.row("SELECT jadwal_id, hari, jam_mulai FROM jadwal WHERE jadwal_id = ? AND nip_guru = ?",
                req.i("jadwal_id", 0), nip);
        if (l == null) return Json.err("Jadwal tidak ditemukan");
        LocalDate today = LocalDate.now();
        if (!hari(today).equals(l.get("hari"))) return Json.err("Jurnal hanya dapat diisi pada hari " + l.get("hari"));
        if (notYet(l, today)) return Json.err("Jam pelajaran belum dimulai");
        String materi = req.p("materi").trim();
        if (materi.isEmpty()) return Json.err("Materi wajib diisi");
        if (req.p("foto_data").isBlank()) return Json.err("Foto kegiatan kelas wajib diunggah");
        String status = req.p("status_absensi", "Hadir").trim();
        if (!List.of("Hadir", "Sakit", "Izin", "Alfa").contains(status)) return Json.err("Status tidak valid");
        int id = num(l.get("jadwal_id"));
        String foto = Store.saveBase64("assets/jurnal/" + Store.newName("jurnal_" + id, "jpg"), req.p("foto_data"));
        String foto2 = req.p("foto_data_2").isBlank() ? null
                : Store.saveBase64("assets/jurnal/" + Store.newName("jurnal_" + id + "_2", "jpg"), req.p("foto_data_2"));
        Map<String, Object> old = Db.row("SELECT jurnal_id, foto, foto_2 FROM jurnal WHERE jadwal_id = ? AND tanggal = ?", id, today);
        if (old == null) {
            Db.insert("INSERT INTO jurnal (jadwal_id, nip, tanggal, jam_input, status_absensi, materi, catatan, lokasi, foto, foto_2)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, nip, today, LocalTime.now().withNano(0), status, materi,
                    req.p("catatan").trim(), req.p("lokasi").trim(), foto, foto2);
            return Json.ok("message", "Jurnal berhasil disimpan");
        }
        Store.delete(str(old.get("foto")));
        if (old.get("foto_2") != null) Store.delete(str(old.get("foto_2")));
        Db.exec("UPDATE jurnal SET jam_input = ?, status_absensi = ?, materi = ?, catatan = ?, lokasi = ?, foto = ?, foto_2 = ?"
                + " WHERE jurnal_id = ?", LocalTime.now().withNano(0), status, materi, req.p("catatan").trim(),
                req.p("lokasi").trim(), foto, foto2, old.get("jurnal_id"));
        return Json.ok("message", "Jurnal berhasil diperbarui");
    }

    /** Each lesson of each day from start to end (at most 31 days) with its journal (null when none). */
    static List<Map<String, Object>> rekap(String nip, int tahunId, LocalDate start, LocalDate end) {
        if (end.isBefore(start) || start.plusDays(31).isBefore(end)) throw new ApiError("Rentang tanggal tidak valid");
        List<Map<String, Object>> all = lessons(nip, tahunId, null), out = new ArrayList<>();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            for (Map<String, Object> l : all) {
                if (!hari(d).equals(l.get("hari"))) continue;
                out.add(Json.obj("date", d, "lesson", l, "jurnal", jurnalOf(l.get("jadwal_id"), d)));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static String statusOf(Map<String, Object> row, String missed, String notYet) {
        Map<String, Object> j = (Map<String, Object>) row.get("jurnal");
        if (j != null) return str(j.get("status_absensi"));
        return notYet((Map<String, Object>) row.get("lesson"), (LocalDate) row.get("date")) ? notYet : missed;
    }

    /** RiwayatJurnal: the school years and the active one. */
    static Object riwayatInit(Req req) {
        guru(req.p("nip"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> t : Db.rows("SELECT * FROM tahun_ajaran ORDER BY tahun_id DESC"))
            data.add(Json.obj("id", t.get("tahun_id"), "label", tahunLabel(t)));
        return Json.ok("active_id", activeYear(), "data", data);
    }

    /** RiwayatJurnal: the lessons of a week with their journal (materi, status). */
    @SuppressWarnings("unchecked")
    static Object riwayatData(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rekap(nip, req.i("tahun_id", 0), date(req.p("start_date"), "Tanggal awal"),
                date(req.p("end_date"), "Tanggal akhir"))) {
            Map<String, Object> l = (Map<String, Object>) row.get("lesson"), j = (Map<String, Object>) row.get("jurnal");
            out.add(Json.obj("jurnal_id", j == null ? 0 : j.get("jurnal_id"), "hari_tanggal", tanggalId((LocalDate) row.get("date")),
                    "jam_mengajar", jam(l), "mapel", l.get("nama_mapel"), "kelas", l.get("nama_kelas"),
                    "materi", j == null ? "Belum Mengisi" : j.get("materi"), "status", statusOf(row, "Belum Diisi", "Belum Tiba")));
        }
        return Json.ok("data", out);
    }

    /** RiwayatJurnal's download: GET nip, start, end, tahun_id → the week's journal as a PDF. */
    @SuppressWarnings("unchecked")
    static Object cetakJurnal(Req req) {
        Map<String, Object> g = Db.row("SELECT nip, nama_lengkap FROM guru WHERE nip = ?", req.p("nip").trim());
        if (g == null) return Reply.json(404, Json.err("Data guru tidak ditemukan"));
        Map<String, Object> t = Db.row("SELECT * FROM tahun_ajaran WHERE tahun_id = ?", req.i("tahun_id", 0));
        if (t == null) return Reply.json(400, Json.err("Tahun ajaran tidak ditemukan"));
        LocalDate start = date(req.p("start"), "Tanggal awal"), end = date(req.p("end"), "Tanggal akhir");
        Pdf pdf = new Pdf().heading("JURNAL MENGAJAR GURU - " + setting("nama_sekolah"))
                .line("Nama          : " + g.get("nama_lengkap")).line("NIP           : " + g.get("nip"))
                .line("Tahun Ajaran  : " + tahunLabel(t)).line("Periode       : " + start + " s/d " + end).line("")
                .line(String.format("%-22s %-13s %-18s %-6s %-11s %s", "Tanggal", "Jam", "Mapel", "Kelas", "Status", "Materi"));
        int n = 0;
        for (Map<String, Object> row : rekap(str(g.get("nip")), num(t.get("tahun_id")), start, end)) {
            Map<String, Object> l = (Map<String, Object>) row.get("lesson"), j = (Map<String, Object>) row.get("jurnal");
            pdf.line(String.format("%-22s %-13s %-18s %-6s %-11s %s", tanggalId((LocalDate) row.get("date")), jam(l),
                    l.get("nama_mapel"), l.get("nama_kelas"), statusOf(row, "Belum Diisi", "Belum Tiba"),
                    j == null ? "-" : j.get("materi")));
            n++;
        }
        if (n == 0) pdf.line("Tidak ada jadwal pada rentang ini.");
        return Reply.pdf(pdf.bytes(), "Jurnal_" + g.get("nip") + "_" + start + ".pdf");
    }

    /** DetailJurnalGuru: a teacher's lessons Monday..Saturday of the week of `tanggal`, each with its final status. */
    @SuppressWarnings("unchecked")
    static Object detailMingguanGuru(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        LocalDate monday = date(req.p("tanggal"), "Tanggal").with(DayOfWeek.MONDAY);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rekap(nip, activeYear(), monday, monday.plusDays(5))) {
            Map<String, Object> l = (Map<String, Object>) row.get("lesson"), j = (Map<String, Object>) row.get("jurnal");
            out.add(Json.obj("tanggal_konkret", row.get("date").toString(), "hari", l.get("hari"),
                    "jam_pelajaran", hm(l.get("jam_mulai")) + "-" + hm(l.get("jam_selesai")), "nama_kelas", l.get("nama_kelas"),
                    "nama_mapel", l.get("nama_mapel"), "status_final", statusOf(row, "Alfa", "Jadwal Belum Tiba"),
                    "jam_input", j == null ? "-" : hm(j.get("jam_input"))));
        }
        return Json.ok("data", out);
    }

    // ---------------------------------------------------------------- grades

    static Object nilaiFilters(Req req) {
        String nip = nipOf(req);
        List<Map<String, Object>> tahun = new ArrayList<>();
        for (Map<String, Object> t : Db.rows("SELECT * FROM tahun_ajaran ORDER BY tahun_id DESC"))
            tahun.add(Json.obj("tahun_id", t.get("tahun_id"), "display", tahunLabel(t), "is_aktif", t.get("is_aktif")));
        List<Map<String, Object>> jadwal = Db.rows("SELECT DISTINCT j.mapel_id, m.nama_mapel, j.kelas_id, k.nama_kelas"
                + " FROM jadwal j JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id"
                + " WHERE j.nip_guru = ? AND j.tahun_id = ? ORDER BY m.nama_mapel, k.nama_kelas", nip, activeYear());
        return Json.ok("data", Json.obj("tahun", tahun, "jadwal", jadwal, "jenis_nilai", JENIS_NILAI));
    }

    /** The grading context of a request, checked: the teacher teaches the subject in the class. */
    static Object[] nilaiContext(Req req) {
        String nip = nipOf(req);
        int tahun = req.i("tahun_id", 0), mapel = req.i("mapel_id", 0), kelas = req.i("kelas_id", 0);
        String jenis = req.p("jenis_nilai").trim();
        if (Db.num("SELECT COUNT(*) FROM tahun_ajaran WHERE tahun_id = ?", tahun) == 0) throw new ApiError("Tahun ajaran tidak valid");
        if (!JENIS_NILAI.contains(jenis)) throw new ApiError("Jenis nilai tidak valid");
        if (Db.num("SELECT COUNT(*) FROM jadwal WHERE nip_guru = ? AND mapel_id = ? AND kelas_id = ?", nip, mapel, kelas) == 0)
            throw new ApiError("Anda tidak mengajar mapel ini di kelas tersebut");
        return new Object[] {nip, tahun, mapel, kelas, jenis};
    }

    static Object nilaiSiswa(Req req) {
        Object[] c = nilaiContext(req);
        List<Map<String, Object>> data = new ArrayList<>();
        String ket = "";
        for (Map<String, Object> s : Db.rows("SELECT s.nisn, s.nama_lengkap, n.nilai, n.keterangan FROM siswa s"
                + " LEFT JOIN nilai n ON n.nisn = s.nisn AND n.tahun_id = ? AND n.mapel_id = ? AND n.jenis_nilai = ?"
                + " WHERE s.kelas_id = ? AND s.status_akun = 'Aktif' ORDER BY s.nama_lengkap", c[1], c[2], c[4], c[3])) {
            Object v = s.get("nilai");
            data.add(Json.obj("nisn", s.get("nisn"), "nama_lengkap", s.get("nama_lengkap"),
                    "nilai", v == null ? "" : ((BigDecimal) v).stripTrailingZeros().toPlainString()));
            if (ket.isEmpty() && s.get("keterangan") != null) ket = str(s.get("keterangan"));
        }
        return Json.ok("data", data, "keterangan_global", ket);
    }

    /** data_nilai_json [{nisn, nilai}]: every grade 0..100 is stored (an empty one removes the grade), all or none. */
    @SuppressWarnings("unchecked")
    static Object nilaiSubmit(Req req) throws Exception {
        Object[] c = nilaiContext(req);
        Object parsed;
        try {
            parsed = req.json("data_nilai_json");
        } catch (IllegalArgumentException e) {
            return Json.err("Data nilai tidak valid");
        }
        if (!(parsed instanceof List) || ((List<Object>) parsed).isEmpty()) return Json.err("Tidak ada nilai yang dikirim");
        String ket = req.p("keterangan_global").trim();
        int saved = Db.tx(() -> {
            int n = 0;
            for (Object o : (List<Object>) parsed) {
                Map<String, Object> it = (Map<String, Object>) o;
                String nisn = str(it.get("nisn")), v = str(it.get("nilai")).trim().replace(',', '.');
                if (Db.num("SELECT COUNT(*) FROM siswa WHERE nisn = ? AND kelas_id = ?", nisn, c[3]) == 0)
                    throw new ApiError("Siswa " + nisn + " bukan anggota kelas ini");
                if (v.isEmpty()) {
                    Db.exec("DELETE FROM nilai WHERE tahun_id = ? AND nisn = ? AND mapel_id = ? AND jenis_nilai = ?", c[1], nisn, c[2], c[4]);
                    continue;
                }
                BigDecimal val;
                try {
                    val = new BigDecimal(v);
                } catch (NumberFormatException e) {
                    throw new ApiError("Nilai siswa " + nisn + " bukan angka");
                }
                if (val.signum() < 0 || val.compareTo(BigDecimal.valueOf(100)) > 0)
                    throw new ApiError("Nilai siswa " + nisn + " harus 0 sampai 100");
                if (Db.exec("UPDATE nilai SET nilai = ?, keterangan = ?, kelas_id = ?, nip_guru = ?, updated_at = CURRENT_TIMESTAMP"
                        + " WHERE tahun_id = ? AND nisn = ? AND mapel_id = ? AND jenis_nilai = ?", val, ket, c[3], c[0], c[1], nisn, c[2], c[4]) == 0)
                    Db.insert("INSERT INTO nilai (tahun_id, nisn, mapel_id, kelas_id, nip_guru, jenis_nilai, nilai, keterangan)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", c[1], nisn, c[2], c[3], c[0], c[4], val, ket);
                n++;
            }
            return n;
        });
        return Json.ok("message", "Nilai " + c[4] + " berhasil disimpan untuk " + saved + " siswa");
    }

    // ---------------------------------------------------------------- lesson plans (RPM)

    static Object rpmMapel(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        List<Map<String, Object>> data = Db.rows("SELECT DISTINCT CAST(j.mapel_id AS VARCHAR) AS mapel_id, m.nama_mapel FROM jadwal j"
                + " JOIN mapel m ON m.mapel_id = j.mapel_id WHERE j.nip_guru = ? AND j.tahun_id = ? ORDER BY m.nama_mapel", nip, activeYear());
        return data.isEmpty() ? Json.err("Tidak ada mapel yang diajarkan") : Json.ok("data", data);
    }

    static Object rpmKelas(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        List<Map<String, Object>> data = Db.rows("SELECT DISTINCT CAST(j.kelas_id AS VARCHAR) AS kelas_id, k.nama_kelas FROM jadwal j"
                + " JOIN kelas k ON k.kelas_id = j.kelas_id WHERE j.nip_guru = ? AND j.mapel_id = ? AND j.tahun_id = ?"
                + " ORDER BY k.nama_kelas", nip, req.i("mapel_id", 0), activeYear());
        return data.isEmpty() ? Json.err("Tidak ada kelas untuk mapel ini") : Json.ok("data", data);
    }

    static Map<String, Object> rpmRow(String nip, int mapel, int kelas) {
        return Db.row("SELECT * FROM rpm_guru WHERE nip = ? AND mapel_id = ? AND kelas_id = ? AND tahun_id = ?", nip, mapel, kelas, activeYear());
    }

    static boolean locked(Map<String, Object> rpm) {
        return rpm != null && List.of("Belum Diperiksa", "Disetujui").contains(str(rpm.get("status_validasi")));
    }

    static Object rpmData(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        Map<String, Object> rpm = rpmRow(nip, req.i("mapel_id", 0), req.i("kelas_id", 0));
        if (rpm == null) return Json.err("Belum ada RPM untuk mapel dan kelas ini");
        Map<String, Object> data = Json.obj("status_validasi", rpm.get("status_validasi"),
                "tanggal_upload", str(rpm.get("tanggal_upload")).substring(0, 16));
        for (String f : RPM_FILES) data.put(f, str(rpm.get(f)));
        data.put("catatan_kepsek", str(rpm.get("catatan_kepsek")));
        data.put("multi_rpm_files", Db.rows("SELECT file_path, CAST(id_file AS VARCHAR) AS id_file FROM rpm_file WHERE rpm_id = ?"
                + " ORDER BY id_file", rpm.get("rpm_id")));
        return Json.ok("data", data);
    }

    static Object rpmDelete(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        Map<String, Object> f = Db.row("SELECT f.id_file, f.file_path, r.status_validasi FROM rpm_file f JOIN rpm_guru r ON r.rpm_id = f.rpm_id"
                + " WHERE f.id_file = ? AND r.nip = ?", req.i("id_file", 0), nip);
        if (f == null) return Json.err("Berkas RPM tidak ditemukan");
        if (!"Revisi".equals(f.get("status_validasi"))) return Json.err("RPM terkunci (" + f.get("status_validasi") + "), berkas tidak dapat dihapus");
        Db.exec("DELETE FROM rpm_file WHERE id_file = ?", f.get("id_file"));
        Store.delete("assets/file_rpm/" + f.get("file_path"));
        return Json.ok("message", "Berkas RPM berhasil dihapus");
    }

    static String saveRpm(String b64, String ext, String prefix) {
        String e = ext.trim().toLowerCase(Locale.ROOT);
        if (!List.of("pdf", "doc", "docx").contains(e)) throw new ApiError("Format berkas harus PDF, DOC atau DOCX");
        String name = Store.newName(prefix, e);
        Store.saveBase64("assets/file_rpm/" + name, b64);
        return name;
    }

    /** Base64 documents for the six slots (<code>, <code>_ext) and extra RPM files (rpm_file_i, rpm_ext_i, rpm_count). */
    static Object rpmUpload(Req req) throws Exception {
        String nip = guru(req.p("nip")).get("nip").toString();
        int mapel = req.i("mapel_id", 0), kelas = req.i("kelas_id", 0);
        if (Db.num("SELECT COUNT(*) FROM jadwal WHERE nip_guru = ? AND mapel_id = ? AND kelas_id = ? AND tahun_id = ?",
                nip, mapel, kelas, activeYear()) == 0) return Json.err("Anda tidak mengajar mapel ini di kelas tersebut");
        Map<String, Object> rpm = rpmRow(nip, mapel, kelas);
        if (locked(rpm)) return Json.err("RPM terkunci (" + rpm.get("status_validasi") + "), tidak dapat mengunggah berkas");
        int count = req.i("rpm_count", 0);
        boolean any = count > 0;
        for (String f : RPM_FILES) any |= !req.p(f).isBlank();
        if (!any) return Json.err("Tidak ada berkas yang diunggah");
        return Db.tx(() -> {
            long id = rpm != null ? ((Number) rpm.get("rpm_id")).longValue()
                    : Db.insert("INSERT INTO rpm_guru (nip, mapel_id, kelas_id, tahun_id) VALUES (?, ?, ?, ?)", nip, mapel, kelas, activeYear());
            for (String f : RPM_FILES) {
                if (req.p(f).isBlank()) continue;
                String name = saveRpm(req.p(f), req.p(f + "_ext", "pdf"), f + "_" + nip);
                Db.exec("UPDATE rpm_guru SET " + f + " = ? WHERE rpm_id = ?", name, id);
            }
            for (int i = 0; i < count; i++) {
                if (req.p("rpm_file_" + i).isBlank()) continue;
                Db.insert("INSERT INTO rpm_file (rpm_id, file_path) VALUES (?, ?)", id,
                        saveRpm(req.p("rpm_file_" + i), req.p("rpm_ext_" + i, "pdf"), "rpm_" + nip));
            }
            Db.exec("UPDATE rpm_guru SET status_validasi = 'Belum Diperiksa', tanggal_upload = CURRENT_TIMESTAMP WHERE rpm_id = ?", id);
            return Json.ok("message", "Berkas RPM berhasil diunggah dan menunggu pemeriksaan Kepala Sekolah");
        });
    }

    // ---------------------------------------------------------------- profile

    static Object profil(Req req) {
        Map<String, Object> g = Db.row("SELECT g.*, u.foto_profil FROM guru g JOIN users u ON u.user_id = g.user_id WHERE g.nip = ?",
                req.p("nip").trim());
        if (g == null) return Json.err("Data guru tidak ditemukan");
        Map<String, Object> data = Json.obj();
        for (String k : List.of("nip", "nama_lengkap", "tempat_lahir", "tanggal_lahir", "alamat", "nomor_telepon",
                "pendidikan_terakhir", "jenis_kelamin")) data.put(k, str(g.get(k)));
        data.put("foto_profil", g.get("foto_profil") == null ? "" : "assets/user_photos/" + g.get("foto_profil"));
        return Json.ok("data", data);
    }

    /** Multipart: the profile fields, optionally password_lama + password_baru and the file foto_profil. */
    static Object profilUpdate(Req req) throws Exception {
        Map<String, Object> g = Db.row("SELECT g.nip, g.user_id, u.password, u.foto_profil FROM guru g JOIN users u ON u.user_id = g.user_id"
                + " WHERE g.nip = ?", req.p("nip").trim());
        if (g == null) return Json.err("Data guru tidak ditemukan");
        String nama = req.p("nama_lengkap").trim();
        if (nama.isEmpty()) return Json.err("Nama lengkap wajib diisi");
        String tgl = req.p("tanggal_lahir").trim();
        LocalDate lahir = tgl.isEmpty() ? null : date(tgl, "Tanggal lahir");
        String jk = req.p("jenis_kelamin").trim();
        if (!jk.equals("L") && !jk.equals("P")) return Json.err("Jenis kelamin tidak valid");
        String baru = req.p("password_baru").trim();
        if (!baru.isEmpty()) {
            if (!req.p("password_lama").trim().equals(g.get("password"))) return Json.err("Sandi lama salah");
            if (baru.length() < 6) return Json.err("Sandi baru minimal 6 karakter");
        }
        Req.Upload foto = req.file("foto_profil");
        String ext = foto == null ? "" : foto.ext();
        if (foto != null && (foto.data.length == 0 || !List.of("jpg", "jpeg", "png").contains(ext)))
            return Json.err("Foto profil harus berupa gambar JPG atau PNG");
        Db.exec("UPDATE guru SET nama_lengkap = ?, tempat_lahir = ?, tanggal_lahir = ?, jenis_kelamin = ?, alamat = ?,"
                + " nomor_telepon = ?, pendidikan_terakhir = ? WHERE nip = ?", nama, req.p("tempat_lahir").trim(), lahir, jk,
                req.p("alamat").trim(), req.p("nomor_telepon").trim(), req.p("pendidikan_terakhir").trim(), g.get("nip"));
        if (!baru.isEmpty()) Db.exec("UPDATE users SET password = ? WHERE user_id = ?", baru, g.get("user_id"));
        Map<String, Object> out = Json.ok("message", "Profil berhasil diperbarui");
        if (foto != null) {
            String name = Store.newName("guru_" + g.get("nip"), ext);
            Store.save("assets/user_photos/" + name, foto.data);
            if (g.get("foto_profil") != null) Store.delete("assets/user_photos/" + g.get("foto_profil"));
            Db.exec("UPDATE users SET foto_profil = ? WHERE user_id = ?", name, g.get("user_id"));
            out.put("new_photo", name);
        }
        return out;
    }

    // ---------------------------------------------------------------- teacher attendance

    /** none | masuk | pulang | izin | sakit | alfa (Dinas Luar counts as izin). */
    static Object checkStatus(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        Map<String, Object> a = Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, LocalDate.now());
        String s = "none";
        if (a != null) {
            String st = str(a.get("status"));
            if (st.equals("Izin") || st.equals("Dinas Luar")) s = "izin";
            else if (st.equals("Sakit")) s = "sakit";
            else if (st.equals("Alfa")) s = "alfa";
            else if (a.get("jam_keluar") != null) s = "pulang";
            else if (a.get("jam_masuk") != null) s = "masuk";
        }
        return Json.ok("absen_today", s);
    }

    /** The selfie attendance inside the school's radius: Masuk once a day, then Pulang once. */
    static Object submitAbsen(Req req) {
        String nip = guru(req.p("nip")).get("nip").toString();
        String jenis = req.p("status_absensi").trim();
        if (!jenis.equals("Masuk") && !jenis.equals("Pulang")) return Json.err("Jenis absen tidak valid");
        double lat = req.d("latitude", 0), lon = req.d("longitude", 0);
        double jarak = distance(lat, lon, Double.parseDouble(setting("sekolah_lat")), Double.parseDouble(setting("sekolah_lon")));
        if (jarak > Double.parseDouble(setting("radius_meter")))
            return Json.err(String.format(Locale.ROOT, "Lokasi Anda di luar radius sekolah (%.0f m)", jarak));
        if (req.p("image_data").isBlank()) return Json.err("Foto selfie wajib diambil");
        LocalDateTime now = LocalDateTime.now().withNano(0);
        String err = applyAbsen(nip, jenis, now, lat, lon, req.d("accuracy", 0), req.p("image_data"), "APP", true);
        if (err != null) return Json.err(err);
        return Json.ok("message", "Absen " + jenis + " berhasil pukul " + hm(now.toLocalTime()) + " WITA");
    }

    /** Records Masuk or Pulang at a moment; an error text (when strict) or null. A non-strict repeat is ignored. */
    static String applyAbsen(String nip, String jenis, LocalDateTime at, double lat, double lon, double acc, String b64,
                             String sumber, boolean strict) {
        Map<String, Object> a = Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, at.toLocalDate());
        String st = a == null ? "" : str(a.get("status"));
        if (List.of("Izin", "Sakit", "Dinas Luar", "Alfa").contains(st))
            return strict ? "Anda terdata " + st.toUpperCase(Locale.ROOT) + " hari ini" : null;
        String foto = b64 == null || b64.isBlank() ? null
                : Store.saveBase64("assets/absensi_guru/" + Store.newName("absen_" + nip, "jpg"), b64).replaceFirst("^assets/absensi_guru/", "");
        if (jenis.equalsIgnoreCase("Masuk")) {
            if (a != null) return strict ? "Anda sudah absen masuk hari ini" : null;
            Db.insert("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status, lat_masuk, lon_masuk, akurasi_masuk, foto_masuk, sumber)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", nip, at.toLocalDate(), at.toLocalTime(),
                    late(at.toLocalTime()) ? "Terlambat" : "Hadir", lat, lon, acc, foto, sumber);
            return null;
        }
        if (a == null) {
            if (strict) return "Anda belum absen masuk hari ini";
            Db.insert("INSERT INTO absensi_guru (nip, tanggal, jam_keluar, status, lat_keluar, lon_keluar, akurasi_keluar, foto_keluar, sumber)"
                    + " VALUES (?, ?, ?, 'Hadir', ?, ?, ?, ?, ?)", nip, at.toLocalDate(), at.toLocalTime(), lat, lon, acc, foto, sumber);
            return null;
        }
        if (a.get("jam_keluar") != null) return strict ? "Anda sudah absen pulang hari ini" : null;
        Db.exec("UPDATE absensi_guru SET jam_keluar = ?, lat_keluar = ?, lon_keluar = ?, akurasi_keluar = ?, foto_keluar = ?"
                + " WHERE absen_id = ?", at.toLocalTime(), lat, lon, acc, foto, a.get("absen_id"));
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Req req) {
        Object v;
        try {
            v = req.json("data_sync");
        } catch (IllegalArgumentException e) {
            throw new ApiError("data_sync tidak valid");
        }
        if (!(v instanceof List)) throw new ApiError("data_sync kosong");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) v) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    static LocalDateTime moment(Object s) { return LocalDateTime.parse(str(s).trim(), TS); }

    static Map<String, Object> synced(List<Object> ids) {
        return Json.ok("message", ids.size() + " data tersinkron", "data", Json.obj("synced_ids", ids));
    }

    /** SyncWorker: offline teacher (or principal) attendance [{id, nip, jenis_absen, waktu_absen, lat, lon, image_data}]. */
    static Object syncAbsenGuru(Req req) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> it : items(req)) {
            try {
                String nip = str(it.get("nip")).trim();
                String jenis = str(it.get("jenis_absen")).trim();
                if (Db.num("SELECT COUNT(*) FROM guru WHERE nip = ?", nip) == 0 || !List.of("Masuk", "Pulang").contains(jenis)) continue;
                applyAbsen(nip, jenis, moment(it.get("waktu_absen")), dbl(it.get("lat")), dbl(it.get("lon")), 0,
                        str(it.get("image_data")), "OFFLINE", false);
                ids.add(num(it.get("id")));
            } catch (RuntimeException e) {
                // a row that cannot be read stays pending on the phone
            }
        }
        return synced(ids);
    }

    static String nisnOf(Object code) {
        return Db.str("SELECT nisn FROM siswa WHERE nisn = ? OR kode_qr = ?", str(code).trim(), str(code).trim());
    }

    /** SyncWorker: the duty desk's offline scans [{id, nisn, scan_type masuk|pulang, nip_guru, waktu_scan}]. */
    static Object syncScan(Req req) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> it : items(req)) {
            try {
                String nisn = nisnOf(it.get("nisn")), type = str(it.get("scan_type")).trim();
                if (nisn.isEmpty() || !List.of("masuk", "pulang").contains(type)) continue;
                LocalDateTime at = moment(it.get("waktu_scan"));
                String nip = str(it.get("nip_guru"));
                Map<String, Object> a = Db.row("SELECT * FROM absensi_siswa WHERE nisn = ? AND tanggal = ?", nisn, at.toLocalDate());
                if (type.equals("masuk") && a == null) {
                    boolean late = late(at.toLocalTime());
                    Db.insert("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk, sumber, nip_pencatat)"
                            + " VALUES (?, ?, ?, ?, ?, 'OFFLINE', ?)", nisn, at.toLocalDate(), at.toLocalTime(),
                            late ? "Terlambat" : "Hadir", late ? "Terlambat" : "Tepat Waktu", nip);
                } else if (type.equals("pulang") && (a == null || a.get("jam_pulang") == null)) { // as the online scan stores it
                    DutyDeskApi.storeExit(nisn, at.toLocalDate(), at.toLocalTime(), a, "OFFLINE", nip);
                }
                ids.add(num(it.get("id")));
            } catch (RuntimeException e) {
                // stays pending
            }
        }
        return synced(ids);
    }

    /** SyncWorker: offline early-leave permits [{id, nisn, keterangan, nip_guru, waktu_izin, image_data}]. */
    static Object syncPulangCepat(Req req) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> it : items(req)) {
            try {
                String nisn = nisnOf(it.get("nisn"));
                if (nisn.isEmpty()) continue;
                LocalDateTime at = moment(it.get("waktu_izin"));
                String b64 = str(it.get("image_data")), nip = str(it.get("nip_guru")), ket = str(it.get("keterangan")).trim();
                String foto = b64.isBlank() ? null : Store.saveBase64("assets/izin_pulang/" + Store.newName("izin_" + nisn, "jpg"), b64);
                Map<String, Object> a = Db.row("SELECT absen_id FROM absensi_siswa WHERE nisn = ? AND tanggal = ?", nisn, at.toLocalDate());
                if (a == null)
                    Db.insert("INSERT INTO absensi_siswa (nisn, tanggal, jam_pulang, status, status_pulang, keterangan, sumber,"
                            + " nip_pencatat, foto_bukti) VALUES (?, ?, ?, 'Pulang Cepat', 'Pulang Cepat', ?, 'OFFLINE', ?, ?)",
                            nisn, at.toLocalDate(), at.toLocalTime(), ket, nip, foto);
                else
                    Db.exec("UPDATE absensi_siswa SET jam_pulang = ?, status = 'Pulang Cepat', status_pulang = 'Pulang Cepat',"
                            + " keterangan = ?, nip_pencatat = ?, foto_bukti = ? WHERE absen_id = ?", at.toLocalTime(), ket, nip, foto,
                            a.get("absen_id"));
                ids.add(num(it.get("id")));
            } catch (RuntimeException e) {
                // stays pending
            }
        }
        return synced(ids);
    }
}
