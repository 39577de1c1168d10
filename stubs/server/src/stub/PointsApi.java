// Stand-in of the school's web API: violation and good-deed points, counselling follow-ups, homeroom and counselling recaps, the suggestions manager.
package stub;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Points: a violation (jenis 'pelanggaran') adds its points, a good deed or a streak reward ('kebaikan') takes them
 * off; net = violations - good deeds over a school year (tahun_id "0" or missing = the active year). A follow-up
 * (tindak_lanjut) is allowed once the net reaches the action's poin_min and keeps the net it was taken at.
 */
final class PointsApi {
    private PointsApi() {}

    static final String PELANGGARAN = "/api/guru/api_pelanggaran_siswa.php";
    static final String KEBAIKAN = "/api/guru/api_kebaikan_siswa.php";
    static final String TINDAK = "/api/guru/api_input_tindak_lanjut.php";
    static final String REKAP_BK = "/api/guru/api_rekap_poin_bk.php";
    /** The streak reward: clean of violations for this many days (today included) and net above 0. */
    static final int STREAK_DAYS = 6, STREAK_REWARD = 5;

    static void register(Router r) {
        for (String jenis : new String[] {"pelanggaran", "kebaikan"}) {
            String path = jenis.equals("pelanggaran") ? PELANGGARAN : KEBAIKAN;
            r.post(path, "get_kelas", req -> Json.ok("data", kelasList()));
            r.post(path, "get_siswa", PointsApi::siswaOfKelas);
            r.post(path, "get_poin_master", req -> Json.ok("data", catalogue(jenis)));
            r.post(path, "submit_" + jenis, req -> submitPoin(req, jenis));
        }
        r.post(TINDAK, "get_init_data", PointsApi::tindakInit);
        r.post(TINDAK, "get_siswa", PointsApi::siswaOfKelas);
        r.post(TINDAK, "get_siswa_detail", PointsApi::siswaDetail);
        r.post(TINDAK, "submit_tindak", PointsApi::submitTindak);
        r.post(REKAP_BK, "get_rekap_all", PointsApi::rekapAll);
        r.post(REKAP_BK, "check_beruntun", req -> checkStreak());
        r.post(REKAP_BK, "execute_beruntun", PointsApi::executeStreak);
        r.post("/api/guru/api_rekap_poin_wali.php", "get_rekap_poin", PointsApi::rekapWali);
        r.post("/api/guru/api_guru_wali_poin.php", "get_poin_murid_wali", PointsApi::rekapGuruWali);
        r.post("/api/guru/api_detail_poin_siswa.php", "get_detail", PointsApi::detail);
        r.get("/api/guru/api_generate_detail_poin_pdf.php", PointsApi::detailPdf);
        r.post("/api/umum/api_saran_manager.php", "get_all", PointsApi::saranList);
        r.post("/api/umum/api_saran_manager.php", "mark_read", PointsApi::saranRead);
        r.post("/api/umum/api_saran_manager.php", "delete", PointsApi::saranDelete);
        r.post("/api/guru/api_rekap_absen_wali.php", "get_rekap", PointsApi::rekapAbsen);
        r.get("/api/guru/api_cetak_rekap_absen_android.php", PointsApi::rekapAbsenPdf);
    }

    // ---------------------------------------------------------------- shared helpers

    static int activeYear() { return Db.num("SELECT tahun_id FROM tahun_ajaran WHERE is_aktif = 1"); }

    /** tahun_id of the request; "0", "" or an unknown year mean the active one. */
    static int year(Req req) {
        int t = req.i("tahun_id", 0);
        return t > 0 && Db.num("SELECT COUNT(*) FROM tahun_ajaran WHERE tahun_id = ?", t) > 0 ? t : activeYear();
    }

    static String periode(int tahunId) {
        Map<String, Object> t = Db.row("SELECT semester, tahun_mulai, tahun_selesai FROM tahun_ajaran WHERE tahun_id = ?", tahunId);
        return t == null ? "-" : t.get("semester") + " " + t.get("tahun_mulai") + "/" + t.get("tahun_selesai");
    }

    static String guruName(String nip) { return Db.str("SELECT nama_lengkap FROM guru WHERE nip = ?", nip); }

    static String needGuru(Req req, String param) {
        String nip = req.p(param).trim();
        if (nip.isEmpty() || guruName(nip).isEmpty()) throw new ApiError("Sesi guru tidak valid, silakan login ulang");
        return nip;
    }

    /** A yyyy-MM-dd date that is not after today. */
    static LocalDate pastDate(String s) {
        LocalDate d;
        try {
            d = LocalDate.parse(s.trim());
        } catch (DateTimeParseException e) {
            throw new ApiError("Format tanggal tidak valid");
        }
        if (d.isAfter(LocalDate.now())) throw new ApiError("Tanggal tidak boleh melebihi hari ini");
        return d;
    }

    /** The school year whose dates hold d, else the active one. */
    static int yearOf(LocalDate d) {
        int t = Db.num("SELECT tahun_id FROM tahun_ajaran WHERE ? BETWEEN tanggal_mulai AND tanggal_selesai", d);
        return t > 0 ? t : activeYear();
    }

    static Map<String, Object> siswa(String nisn) {
        Map<String, Object> s = Db.row("SELECT s.nisn, s.nama_lengkap, k.nama_kelas FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " WHERE s.nisn = ? AND s.status_akun = 'Aktif'", nisn.trim());
        if (s == null) throw new ApiError("Siswa tidak ditemukan");
        return s;
    }

    static final String SUMS = "COALESCE(SUM(CASE WHEN p.jenis = 'pelanggaran' THEN p.poin END), 0) AS masuk,"
            + " COALESCE(SUM(CASE WHEN p.jenis = 'kebaikan' THEN p.poin END), 0) AS keluar";

    /** Per student of the filter: nisn, nama_lengkap, nama_kelas, masuk, keluar (points of the year). */
    static List<Map<String, Object>> pointRows(int tahunId, String where, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = tahunId;
        System.arraycopy(args, 0, all, 1, args.length);
        return Db.rows("SELECT s.nisn, s.nama_lengkap, k.nama_kelas, " + SUMS
                + " FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " LEFT JOIN poin_siswa p ON p.nisn = s.nisn AND p.tahun_id = ?"
                + " WHERE s.status_akun = 'Aktif' AND " + where
                + " GROUP BY s.nisn, s.nama_lengkap, k.nama_kelas, k.tingkat ORDER BY k.tingkat, k.nama_kelas, s.nama_lengkap", all);
    }

    static int net(String nisn, int tahunId) {
        return Db.num("SELECT COALESCE(SUM(CASE WHEN jenis = 'pelanggaran' THEN poin ELSE -poin END), 0) FROM poin_siswa"
                + " WHERE nisn = ? AND tahun_id = ?", nisn, tahunId);
    }

    static int n(Object o) { return o == null ? 0 : ((Number) o).intValue(); }

    static List<Map<String, Object>> kelasList() {
        return Db.rows("SELECT kelas_id, nama_kelas FROM kelas ORDER BY tingkat, nama_kelas");
    }

    // ---------------------------------------------------------------- recording points

    static Object siswaOfKelas(Req req) {
        List<Map<String, Object>> rows = Db.rows("SELECT nisn, nama_lengkap FROM siswa WHERE kelas_id = ? AND status_akun = 'Aktif'"
                + " ORDER BY nama_lengkap", req.i("kelas_id", -1));
        if (rows.isEmpty()) return Json.obj("status", "error", "message", "Tidak ada siswa di kelas ini", "data", rows);
        return Json.ok("data", rows);
    }

    /** The active catalogue of one kind, grouped: [{kategori, items:[{id, nama, poin}]}]. */
    static List<Object> catalogue(String jenis) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> m : Db.rows("SELECT poin_id, kategori, nama, poin FROM poin_master WHERE jenis = ? AND aktif = 1"
                + " ORDER BY poin_id", jenis))
            groups.computeIfAbsent((String) m.get("kategori"), k -> new ArrayList<>())
                  .add(Json.obj("id", m.get("poin_id"), "nama", m.get("nama"), "poin", m.get("poin")));
        List<Object> out = new ArrayList<>();
        groups.forEach((k, items) -> out.add(Json.obj("kategori", k, "items", items)));
        return out;
    }

    static Object submitPoin(Req req, String jenis) {
        String nip = needGuru(req, "nip");
        Map<String, Object> s = siswa(req.need("nisn"));
        Map<String, Object> m = Db.row("SELECT poin_id, nama, poin FROM poin_master WHERE poin_id = ? AND jenis = ? AND aktif = 1",
                req.i("poin_id", -1), jenis);
        if (m == null) throw new ApiError("Jenis " + jenis + " tidak ditemukan");
        LocalDate tgl = pastDate(req.need("tanggal"));
        int tahun = yearOf(tgl);
        Db.insert("INSERT INTO poin_siswa (nisn, poin_id, tahun_id, tanggal, jam_catat, jenis, poin, keterangan, nip_pencatat)"
                + " VALUES (?, ?, ?, ?, CAST(CURRENT_TIME AS TIME(0)), ?, ?, ?, ?)",
                s.get("nisn"), m.get("poin_id"), tahun, tgl, jenis, m.get("poin"), req.p("keterangan").trim(), nip);
        return Json.ok("message", (jenis.equals("pelanggaran") ? "Pelanggaran" : "Poin kebaikan") + " untuk " + s.get("nama_lengkap")
                + " tersimpan. Poin bersih: " + net((String) s.get("nisn"), tahun));
    }

    // ---------------------------------------------------------------- counselling follow-ups

    static Object tindakInit(Req req) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> t : Db.rows("SELECT tindak_id, group_name, keterangan_tindakan FROM jenis_tindakan ORDER BY tindak_id"))
            groups.computeIfAbsent((String) t.get("group_name"), k -> new ArrayList<>())
                  .add(Json.obj("tindak_id", t.get("tindak_id"), "keterangan_tindakan", t.get("keterangan_tindakan")));
        List<Object> tindakan = new ArrayList<>();
        groups.forEach((g, items) -> tindakan.add(Json.obj("group_name", g, "items", items)));
        return Json.ok("data", Json.obj("kelas", kelasList(), "tindakan", tindakan));
    }

    static Object siswaDetail(Req req) {
        Map<String, Object> s = siswa(req.need("nisn"));
        return Json.ok("data", Json.obj("nisn", s.get("nisn"), "nama", s.get("nama_lengkap"), "nama_kelas", s.get("nama_kelas"),
                "poin_bersih", net((String) s.get("nisn"), activeYear())));
    }

    static Object submitTindak(Req req) {
        String nip = needGuru(req, "nip");
        Map<String, Object> s = siswa(req.need("nisn"));
        Map<String, Object> t = Db.row("SELECT tindak_id, keterangan_tindakan, poin_min FROM jenis_tindakan WHERE tindak_id = ?",
                req.i("tindak_id", -1));
        if (t == null) throw new ApiError("Jenis tindakan tidak ditemukan");
        LocalDate tgl = pastDate(req.need("tanggal"));
        int tahun = activeYear();
        int poin = net((String) s.get("nisn"), tahun);
        if (poin < n(t.get("poin_min")))
            throw new ApiError("Poin " + s.get("nama_lengkap") + " (" + poin + ") belum mencapai batas tindakan '"
                    + t.get("keterangan_tindakan") + "' (" + t.get("poin_min") + " poin)");
        Db.insert("INSERT INTO tindak_lanjut (nisn, tindak_id, tahun_id, tanggal, poin_saat_tindakan, keterangan_tambahan, nip_pencatat)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", s.get("nisn"), t.get("tindak_id"), tahun, tgl, poin, req.p("keterangan").trim(), nip);
        return Json.ok("message", "Tindak lanjut '" + t.get("keterangan_tindakan") + "' untuk " + s.get("nama_lengkap") + " tersimpan");
    }

    // ---------------------------------------------------------------- recaps

    static Object rekapAll(Req req) {
        needGuru(req, "nip");
        String kelas = req.p("kelas_id").trim();
        List<Map<String, Object>> rows = kelas.isEmpty() ? pointRows(activeYear(), "1 = 1")
                : pointRows(activeYear(), "s.kelas_id = ?", req.i("kelas_id", -1));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows)
            out.add(Json.obj("nama_lengkap", r.get("nama_lengkap"), "nama_kelas", r.get("nama_kelas"), "nisn", r.get("nisn"),
                    "poin_bersih", n(r.get("masuk")) - n(r.get("keluar")), "poin_masuk", r.get("masuk"), "poin_keluar", r.get("keluar")));
        return Json.ok("message", out.size() + " siswa", "data", out);
    }

    /** Students with net > 0, no violation and no streak reward in the last STREAK_DAYS days (today included). */
    static List<Map<String, Object>> streakEligible() {
        List<Map<String, Object>> out = new ArrayList<>();
        int tahun = activeYear();
        for (Map<String, Object> r : pointRows(tahun, "NOT EXISTS (SELECT 1 FROM poin_siswa q WHERE q.nisn = s.nisn"
                + " AND q.tanggal > DATEADD('DAY', ?, CURRENT_DATE) AND (q.jenis = 'pelanggaran' OR q.poin_id IS NULL))", -STREAK_DAYS)) {
            int net = n(r.get("masuk")) - n(r.get("keluar"));
            if (net > 0) {
                r.put("net", net);
                out.add(r);
            }
        }
        return out;
    }

    static Object checkStreak() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : streakEligible()) list.add(Json.obj("nama", r.get("nama_lengkap"), "poin_saat_ini", r.get("net")));
        return Json.ok("message", list.size() + " siswa memenuhi syarat", "data", Json.obj("total_eligible", list.size(), "list", list));
    }

    static Object executeStreak(Req req) throws Exception {
        String nip = needGuru(req, "nip");
        int tahun = activeYear();
        int count = Db.tx(() -> {
            int c = 0;
            for (Map<String, Object> r : streakEligible()) {
                Db.insert("INSERT INTO poin_siswa (nisn, poin_id, tahun_id, tanggal, jam_catat, jenis, poin, keterangan, nip_pencatat)"
                        + " VALUES (?, NULL, ?, CURRENT_DATE, CAST(CURRENT_TIME AS TIME(0)), 'kebaikan', ?, ?, ?)", r.get("nisn"), tahun,
                        Math.min(STREAK_REWARD, n(r.get("net"))), "Reward bersih " + STREAK_DAYS + " hari tanpa pelanggaran", nip);
                c++;
            }
            return c;
        });
        return Json.ok("message", "Reward diberikan kepada " + count + " siswa", "data", Json.obj("count", count));
    }

    static List<Object> liveRows(List<Map<String, Object>> rows, boolean withKelas) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> o = Json.obj("nama_lengkap", r.get("nama_lengkap"), "nisn", r.get("nisn"));
            if (withKelas) o.put("nama_kelas", r.get("nama_kelas"));
            o.put("poin_bersih_live", n(r.get("masuk")) - n(r.get("keluar")));
            o.put("poin_masuk_periode", r.get("masuk"));
            o.put("poin_keluar_periode", r.get("keluar"));
            out.add(o);
        }
        return out;
    }

    static Object rekapWali(Req req) {
        String nip = needGuru(req, "nip");
        Map<String, Object> k = Db.row("SELECT kelas_id, nama_kelas FROM kelas WHERE nip_wali = ? ORDER BY tingkat LIMIT 1", nip);
        if (k == null) return Json.err("Anda tidak terdaftar sebagai wali kelas");
        return Json.ok("message", "Kelas " + k.get("nama_kelas"), "periode", periode(year(req)),
                "data", liveRows(pointRows(year(req), "s.kelas_id = ?", k.get("kelas_id")), false));
    }

    static Object rekapGuruWali(Req req) {
        String nip = needGuru(req, "nip");
        return Json.ok("periode", periode(year(req)), "data", liveRows(pointRows(year(req),
                "s.nisn IN (SELECT nisn FROM guru_wali_siswa WHERE nip = ?)", nip), true));
    }

    // ---------------------------------------------------------------- a student's detail

    static Map<String, Object> detailData(String nisn, int tahun) {
        Map<String, Object> s = siswa(nisn);
        List<Map<String, Object>> rows = Db.rows("SELECT p.tanggal, p.jam_catat, p.jenis, p.poin, p.keterangan, p.poin_id, m.nama,"
                + " COALESCE(g.nama_lengkap, 'Sistem') AS oleh FROM poin_siswa p LEFT JOIN poin_master m ON m.poin_id = p.poin_id"
                + " LEFT JOIN guru g ON g.nip = p.nip_pencatat WHERE p.nisn = ? AND p.tahun_id = ? ORDER BY p.tanggal, p.jam_catat, p.id",
                s.get("nisn"), tahun);
        List<Object> history = new ArrayList<>();
        int saldo = 0;
        for (Map<String, Object> r : rows) {
            boolean baik = "kebaikan".equals(r.get("jenis"));
            int poin = n(r.get("poin"));
            saldo += baik ? -poin : poin;
            String ket = (String) r.get("keterangan");
            boolean system = r.get("poin_id") == null;
            history.add(0, Json.obj("tanggal_kejadian", r.get("tanggal"), "jam_catat", String.valueOf(r.get("jam_catat")).substring(0, 5),
                    "deskripsi", system ? ket : r.get("nama"), "display_poin", (baik ? "-" : "+") + poin, "saldo_saat_itu", saldo,
                    "jenis_transaksi", r.get("jenis"), "dicatat_oleh", r.get("oleh"),
                    "catatan", system || ket.isEmpty() ? null : ket));
        }
        List<Object> logs = new ArrayList<>();
        for (Map<String, Object> l : Db.rows("SELECT t.tanggal, t.poin_saat_tindakan, j.keterangan_tindakan, t.keterangan_tambahan,"
                + " COALESCE(g.nama_lengkap, 'Admin') AS pencatat FROM tindak_lanjut t JOIN jenis_tindakan j ON j.tindak_id = t.tindak_id"
                + " LEFT JOIN guru g ON g.nip = t.nip_pencatat WHERE t.nisn = ? AND t.tahun_id = ? ORDER BY t.tanggal DESC, t.id DESC",
                s.get("nisn"), tahun)) {
            String ket = (String) l.get("keterangan_tambahan");
            logs.add(Json.obj("tanggal_tindakan", l.get("tanggal"), "poin_saat_tindakan", l.get("poin_saat_tindakan"),
                    "keterangan_tindakan", l.get("keterangan_tindakan"), "keterangan_tambahan", ket.isEmpty() ? "-" : ket,
                    "pencatat", l.get("pencatat")));
        }
        return Json.obj("siswa", s, "saldo_akhir", saldo, "periode_filter", periode(tahun), "history", history, "logs", logs);
    }

    static Object detail(Req req) {
        return Json.ok("data", detailData(req.need("nisn"), year(req)));
    }

    @SuppressWarnings("unchecked")
    static Object detailPdf(Req req) {
        if (req.p("auth_nip").isBlank() || guruName(req.p("auth_nip").trim()).isEmpty()) throw new ApiError(403, "Akses ditolak");
        Map<String, Object> d;
        try {
            d = detailData(req.p("nisn"), year(req));
        } catch (ApiError e) {
            throw new ApiError(404, e.getMessage());
        }
        Map<String, Object> s = (Map<String, Object>) d.get("siswa");
        Pdf pdf = new Pdf().heading("Laporan Poin Siswa")
                .line("Nama    : " + s.get("nama_lengkap")).line("NISN    : " + s.get("nisn")).line("Kelas   : " + s.get("nama_kelas"))
                .line("Periode : " + d.get("periode_filter")).line("Saldo akhir: " + d.get("saldo_akhir")).line("")
                .heading("Riwayat Poin");
        for (Object o : (List<Object>) d.get("history")) {
            Map<String, Object> h = (Map<String, Object>) o;
            pdf.line(String.format("%s %s  %-6s %-40s saldo %s  (%s)", h.get("tanggal_kejadian"), h.get("jam_catat"),
                    h.get("display_poin"), h.get("deskripsi"), h.get("saldo_saat_itu"), h.get("dicatat_oleh")));
        }
        pdf.heading("Tindak Lanjut");
        for (Object o : (List<Object>) d.get("logs")) {
            Map<String, Object> l = (Map<String, Object>) o;
            pdf.line(String.format("%s  poin %s  %s - %s (%s)", l.get("tanggal_tindakan"), l.get("poin_saat_tindakan"),
                    l.get("keterangan_tindakan"), l.get("keterangan_tambahan"), l.get("pencatat")));
        }
        return Reply.pdf(pdf.bytes(), "Detail_Poin_" + s.get("nisn") + ".pdf");
    }

    // ---------------------------------------------------------------- suggestions

    static String readColumn(Req req) {
        switch (req.p("viewer_role").trim()) {
            case "bk": return "dibaca_bk";
            case "kepsek": return "dibaca_kepsek";
            default: throw new ApiError("Peran tidak dikenal");
        }
    }

    static final String[] BULAN = {"Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des"};

    static Object saranList(Req req) {
        String col = readColumn(req);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : Db.rows("SELECT s.saran_id, s.pengirim_role, s.kategori, s.isi_saran, s.created_at, s." + col
                + " AS dibaca, v.nama_lengkap, v.username FROM saran s JOIN v_pengguna v ON v.user_id = s.user_id"
                + " ORDER BY s.created_at DESC, s.saran_id DESC")) {
            String info;
            if ("ortu".equals(r.get("pengirim_role"))) {
                String anak = Db.str("SELECT LISTAGG(si.nama_lengkap, ', ') WITHIN GROUP (ORDER BY si.nama_lengkap) FROM ortu_siswa os"
                        + " JOIN siswa si ON si.nisn = os.nisn WHERE os.nik_ortu = ?", r.get("username"));
                info = "Orang Tua" + (anak.isEmpty() ? "" : " dari " + anak);
            } else {
                info = "Siswa - Kelas " + Db.str("SELECT k.nama_kelas FROM siswa si JOIN kelas k ON k.kelas_id = si.kelas_id"
                        + " WHERE si.nisn = ?", r.get("username"));
            }
            String ts = (String) r.get("created_at"); // yyyy-MM-dd HH:mm:ss
            String tgl = Integer.parseInt(ts.substring(8, 10)) + " " + BULAN[Integer.parseInt(ts.substring(5, 7)) - 1] + " "
                    + ts.substring(0, 4) + ", " + ts.substring(11, 16);
            out.add(Json.obj("saran_id", r.get("saran_id"), "nama_pengirim", r.get("nama_lengkap"), "info_tambahan", info,
                    "kategori", r.get("kategori"), "isi_saran", r.get("isi_saran"), "tanggal_formatted", tgl,
                    "status_baca", n(r.get("dibaca")) == 1 ? "read" : "unread"));
        }
        return Json.ok("data", out);
    }

    static Object saranRead(Req req) {
        String col = readColumn(req);
        if (Db.exec("UPDATE saran SET " + col + " = 1 WHERE saran_id = ?", req.i("saran_id", -1)) == 0)
            return Json.err("Saran tidak ditemukan");
        return Json.ok("message", "Saran ditandai sudah dibaca");
    }

    static Object saranDelete(Req req) {
        if (Db.exec("DELETE FROM saran WHERE saran_id = ?", req.i("saran_id", -1)) == 0) return Json.err("Saran tidak ditemukan");
        return Json.ok("message", "Saran dihapus");
    }

    // ---------------------------------------------------------------- homeroom attendance recap

    /** The homeroom class of nip, the range [start, end] (empty dates = the active semester) and its label. */
    static Object[] absenScope(String nip, String start, String end) {
        Map<String, Object> k = Db.row("SELECT kelas_id, nama_kelas FROM kelas WHERE nip_wali = ? ORDER BY tingkat LIMIT 1", nip);
        if (k == null) throw new ApiError("Anda tidak terdaftar sebagai wali kelas");
        LocalDate a, b;
        try {
            if (start.isBlank() || end.isBlank()) {
                Map<String, Object> t = Db.row("SELECT tanggal_mulai, tanggal_selesai FROM tahun_ajaran WHERE is_aktif = 1");
                a = LocalDate.parse((String) t.get("tanggal_mulai"));
                b = LocalDate.parse((String) t.get("tanggal_selesai"));
            } else {
                a = LocalDate.parse(start.trim());
                b = LocalDate.parse(end.trim());
            }
        } catch (DateTimeParseException e) {
            throw new ApiError("Format tanggal tidak valid");
        }
        if (b.isBefore(a)) throw new ApiError("Rentang tanggal tidak valid");
        return new Object[] {k, a, b};
    }

    static List<Map<String, Object>> kelasAbsen(Object kelasId, LocalDate a, LocalDate b) {
        return Db.rows("SELECT s.nama_lengkap AS nama, s.nisn,"
                + " COUNT(CASE WHEN x.status = 'Hadir' THEN 1 END) AS h, COUNT(CASE WHEN x.status = 'Terlambat' THEN 1 END) AS t,"
                + " COUNT(CASE WHEN x.status = 'Sakit' THEN 1 END) AS s, COUNT(CASE WHEN x.status = 'Izin' THEN 1 END) AS i,"
                + " COUNT(CASE WHEN x.status = 'Alpa' THEN 1 END) AS a, COUNT(CASE WHEN x.status = 'Pulang Cepat' THEN 1 END) AS pc,"
                + " COUNT(CASE WHEN x.status = 'Bolos' THEN 1 END) AS b"
                + " FROM siswa s LEFT JOIN absensi_siswa x ON x.nisn = s.nisn AND x.tanggal BETWEEN ? AND ?"
                + " WHERE s.kelas_id = ? AND s.status_akun = 'Aktif' GROUP BY s.nisn, s.nama_lengkap ORDER BY s.nama_lengkap", a, b, kelasId);
    }

    @SuppressWarnings("unchecked")
    static Object rekapAbsen(Req req) {
        Object[] sc = absenScope(needGuru(req, "nip"), req.p("tgl_mulai"), req.p("tgl_selesai"));
        Map<String, Object> k = (Map<String, Object>) sc[0];
        LocalDate a = (LocalDate) sc[1], b = (LocalDate) sc[2];
        String msg = "Kelas " + k.get("nama_kelas") + ", " + a + " s/d " + b;
        if (!"ekskul".equals(req.p("kategori").trim())) return Json.ok("message", msg, "data", kelasAbsen(k.get("kelas_id"), a, b));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : Db.rows("SELECT nisn, nama_lengkap FROM siswa WHERE kelas_id = ? AND status_akun = 'Aktif'"
                + " AND nisn IN (SELECT nisn FROM anggota_ekskul WHERE status_anggota = 'Aktif') ORDER BY nama_lengkap", k.get("kelas_id"))) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> e : Db.rows("SELECT e.nama_ekskul, m.nama_kelompok,"
                    + " COUNT(CASE WHEN x.status_kehadiran = 'Hadir' THEN 1 END) AS h, COUNT(CASE WHEN x.status_kehadiran = 'Sakit' THEN 1 END) AS s,"
                    + " COUNT(CASE WHEN x.status_kehadiran = 'Izin' THEN 1 END) AS i, COUNT(CASE WHEN x.status_kehadiran = 'Alpa' THEN 1 END) AS a"
                    + " FROM anggota_ekskul m JOIN ekskul e ON e.ekskul_id = m.ekskul_id"
                    + " LEFT JOIN kegiatan_ekskul g ON g.ekskul_id = m.ekskul_id AND g.nama_kelompok = m.nama_kelompok AND g.tanggal BETWEEN ? AND ?"
                    + " LEFT JOIN absen_ekskul x ON x.kegiatan_id = g.kegiatan_id AND x.nisn = m.nisn"
                    + " WHERE m.nisn = ? AND m.status_anggota = 'Aktif' GROUP BY e.ekskul_id, e.nama_ekskul, m.nama_kelompok ORDER BY e.nama_ekskul",
                    a, b, s.get("nisn"))) {
                String g = (String) e.get("nama_kelompok");
                list.add(Json.obj("nama_ekskul", e.get("nama_ekskul"), "kelompok", g.isEmpty() ? "Umum" : g,
                        "h", e.get("h"), "s", e.get("s"), "i", e.get("i"), "a", e.get("a")));
            }
            out.add(Json.obj("nama", s.get("nama_lengkap"), "nisn", s.get("nisn"), "ekskul_list", list));
        }
        return Json.ok("message", msg, "data", out);
    }

    @SuppressWarnings("unchecked")
    static Object rekapAbsenPdf(Req req) {
        String nip = req.p("nip").trim();
        if (nip.isEmpty() || guruName(nip).isEmpty()) throw new ApiError(403, "Akses ditolak");
        Object[] sc;
        try {
            sc = absenScope(nip, req.p("start"), req.p("end"));
        } catch (ApiError e) {
            throw new ApiError(403, e.getMessage());
        }
        Map<String, Object> k = (Map<String, Object>) sc[0];
        LocalDate a = (LocalDate) sc[1], b = (LocalDate) sc[2];
        Pdf pdf = new Pdf().heading("Rekap Absensi Kelas " + k.get("nama_kelas"))
                .line("Wali kelas: " + guruName(nip)).line("Rentang   : " + req.p("rentang", "minggu") + ", " + a + " s/d " + b).line("")
                .line(String.format("%-12s %-28s %3s %3s %3s %3s %3s %3s %3s", "NISN", "Nama", "H", "T", "S", "I", "A", "PC", "B"));
        for (Map<String, Object> r : kelasAbsen(k.get("kelas_id"), a, b))
            pdf.line(String.format("%-12s %-28s %3s %3s %3s %3s %3s %3s %3s", r.get("nisn"), r.get("nama"), r.get("h"), r.get("t"),
                    r.get("s"), r.get("i"), r.get("a"), r.get("pc"), r.get("b")));
        return Reply.pdf(pdf.bytes(), "Rekap_Kelas_" + k.get("nama_kelas") + ".pdf");
    }
}
