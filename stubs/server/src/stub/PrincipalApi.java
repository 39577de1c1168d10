// Stand-in of the school's web API: the principal's attendance, profile, reports, teacher and student directories, activity log, teacher leave and lesson-plan supervision.
package stub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PrincipalApi {
    private PrincipalApi() {}

    private static final String K = "/api/kepsek/";

    static void register(Router r) {
        r.post(K + "api_absen_kepsek.php", "check_status", PrincipalApi::absenStatus);
        r.post(K + "api_absen_kepsek.php", "submit_absen", PrincipalApi::absenSubmit);
        r.post(K + "api_pengaturan_kepsek.php", "get_profil", PrincipalApi::getProfil);
        r.post(K + "api_pengaturan_kepsek.php", "update_profil", PrincipalApi::updateProfil);
        r.post(K + "api_laporan_guru.php", "harian", PrincipalApi::laporanGuru);
        r.post(K + "api_laporan_guru.php", "mingguan", PrincipalApi::laporanGuru);
        r.post(K + "api_detail_absen_guru.php", PrincipalApi::detailAbsenGuru);
        r.post(K + "api_laporan_siswa.php", "get_kelas", PrincipalApi::kelasList);
        r.post(K + "api_laporan_siswa.php", "get_laporan", PrincipalApi::laporanSiswa);
        r.post(K + "api_detail_absen_siswa.php", PrincipalApi::detailAbsenSiswa);
        r.post(K + "api_laporan_poin.php", "get_kelas", PrincipalApi::kelasList);
        r.post(K + "api_laporan_poin.php", "harian", PrincipalApi::poinHarian);
        r.post(K + "api_laporan_poin.php", "semester", PrincipalApi::poinSemester);
        r.post(K + "api_laporan_jurnal.php", "filter_data", PrincipalApi::jurnalFilter);
        r.post(K + "api_laporan_jurnal.php", "harian", PrincipalApi::jurnalHarian);
        r.post(K + "api_laporan_jurnal.php", "mingguan", PrincipalApi::jurnalMingguan);
        r.post(K + "api_laporan_absensi.php", PrincipalApi::rekapAbsensi);
        r.post(K + "api_data_guru.php", PrincipalApi::dataGuru);
        r.post(K + "api_data_siswa.php", PrincipalApi::dataSiswa);
        r.post(K + "api_log_aktivitas.php", PrincipalApi::logAktivitas);
        r.get(K + "api_get_guru_list.php", PrincipalApi::guruList);
        r.post(K + "api_input_izin.php", PrincipalApi::inputIzin);
        r.post(K + "api_rpm_kepsek.php", "get_list", PrincipalApi::rpmList);
        r.post(K + "api_rpm_kepsek.php", "simpan_validasi", PrincipalApi::rpmValidasi);
    }

    // ---------------------------------------------------------------- helpers

    static final int PAGE_DIRECTORY = 5, PAGE_LOG = 10;
    private static final String[] HARI = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
            "September", "Oktober", "November", "Desember"};
    private static final List<String> RPM_FILES = List.of("file_analisis_minggu", "file_cp", "file_atp", "file_prota",
            "file_promes", "file_promes_genap");

    static String s(Object o) { return o == null ? "" : o.toString(); }

    static String hari(LocalDate d) { return HARI[d.getDayOfWeek().getValue() - 1]; }

    static String tgl(LocalDate d) { return d.getDayOfMonth() + " " + BULAN[d.getMonthValue() - 1] + " " + d.getYear(); }

    static String tglPendek(LocalDate d) {
        return String.format("%02d %s %d", d.getDayOfMonth(), BULAN[d.getMonthValue() - 1].substring(0, 3), d.getYear());
    }

    /** "07:05:00" → "07:05"; null → "-". */
    static String hm(Object t) { return t == null ? "-" : t.toString().substring(0, 5); }

    /** The parameter as a date (yyyy-MM-dd); required ones answer an error when missing or malformed. */
    static LocalDate date(Req req, String name, boolean required) {
        String v = req.p(name).trim();
        if (v.isEmpty()) {
            if (required) throw new ApiError("Tanggal wajib diisi");
            return null;
        }
        try {
            return LocalDate.parse(v);
        } catch (DateTimeParseException e) {
            throw new ApiError("Format tanggal tidak valid: " + v);
        }
    }

    /** The Monday of the week of d; a Sunday belongs to the week before it (as the app counts). */
    static LocalDate senin(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SUNDAY ? d.minusDays(6) : d.with(DayOfWeek.MONDAY);
    }

    static int tahunAktif() { return Db.num("SELECT tahun_id FROM tahun_ajaran WHERE is_aktif = 1"); }

    static void log(String username, String tipe, String modul, String deskripsi) {
        Object uid = Db.val("SELECT user_id FROM users WHERE username = ?", username);
        Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi) VALUES (?, ?, ?, ?)", uid, tipe, modul, deskripsi);
    }

    /** The principal's NIP from the request; answers an error unless it names a principal's account. */
    static String kepsek(Req req) {
        String nip = req.p("nip").trim();
        if (Db.num("SELECT COUNT(*) FROM users WHERE username = ? AND role_id = 2", nip) == 0)
            throw new ApiError("Akses ditolak: bukan akun kepala sekolah");
        return nip;
    }

    /** Integer id parameter or null when blank; a non-number answers an error. */
    static Integer id(Req req, String name) {
        String v = req.p(name).trim();
        if (v.isEmpty() || v.equals("0")) return null;
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            throw new ApiError("Parameter '" + name + "' tidak valid");
        }
    }

    // ---------------------------------------------------------------- the principal's attendance

    /** AbsenKepsek: mode=check_status, nip → absen_today. */
    static Object absenStatus(Req req) {
        String nip = req.need("nip");
        return Json.ok("absen_today", DashboardApi.staffState(nip, LocalDate.now()));
    }

    /** AbsenKepsek: mode=submit_absen, nip, latitude, longitude, accuracy, status_absensi, image_data (Base64 JPEG). */
    static Object absenSubmit(Req req) throws Exception {
        String nip = req.need("nip");
        if (Db.num("SELECT COUNT(*) FROM guru WHERE nip = ?", nip) == 0) return Json.err("NIP tidak terdaftar");
        String jenis = req.p("status_absensi").trim();
        double lat = req.d("latitude", Double.NaN), lon = req.d("longitude", Double.NaN), acc = req.d("accuracy", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return Json.err("Lokasi tidak valid");
        String b64 = req.p("image_data").trim();
        if (b64.isEmpty()) return Json.err("Foto wajib diambil");
        byte[] foto;
        try {
            foto = Store.decodeBase64(b64);
        } catch (IllegalArgumentException e) {
            return Json.err("Foto tidak valid");
        }
        String state = DashboardApi.staffState(nip, LocalDate.now());
        LocalDate today = LocalDate.now();
        LocalTime now = LocalTime.now().withNano(0);
        String file = Store.newName("kepsek_" + nip, "jpg");
        String message;
        switch (jenis) {
            case "Masuk": {
                if (!state.equals("none")) return Json.err("Anda sudah tercatat hari ini (" + state + ")");
                LocalTime batas = LocalTime.parse(Db.str("SELECT nilai FROM pengaturan_sekolah WHERE kunci = 'jam_masuk'"));
                String status = now.isAfter(batas) ? "Terlambat" : "Hadir";
                Store.save("assets/absensi_guru/" + file, foto);
                Db.exec("DELETE FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, today); // an 'Alfa' row
                Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status, lat_masuk, lon_masuk, akurasi_masuk, foto_masuk)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", nip, today, now, status, lat, lon, acc, file);
                message = "Absen Masuk berhasil pukul " + hm(now.toString()) + " (" + status + ")";
                break;
            }
            case "Pulang": {
                if (!state.equals("masuk")) return Json.err(state.equals("none")
                        ? "Anda belum absen masuk hari ini" : "Absen hari ini sudah selesai");
                Store.save("assets/absensi_guru/" + file, foto);
                Db.exec("UPDATE absensi_guru SET jam_keluar = ?, lat_keluar = ?, lon_keluar = ?, akurasi_keluar = ?, foto_keluar = ?"
                        + " WHERE nip = ? AND tanggal = ?", now, lat, lon, acc, file, nip, today);
                message = "Absen Pulang berhasil pukul " + hm(now.toString());
                break;
            }
            case "Izin": case "Sakit": {
                if (!state.equals("none")) return Json.err("Anda sudah tercatat hari ini (" + state + ")");
                Store.save("assets/absensi_guru/" + file, foto);
                Db.exec("DELETE FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, today);
                Db.exec("INSERT INTO absensi_guru (nip, tanggal, status, keterangan, lat_masuk, lon_masuk, akurasi_masuk, foto_masuk)"
                        + " VALUES (?, ?, ?, 'Diajukan melalui aplikasi', ?, ?, ?, ?)", nip, today, jenis, lat, lon, acc, file);
                message = "Pengajuan " + jenis + " tercatat untuk hari ini";
                break;
            }
            default:
                return Json.err("Jenis absen tidak dikenal: " + jenis);
        }
        log(nip, "tambah", "Absensi Kepsek", "Absen " + jenis + " kepala sekolah");
        return Json.ok("message", message);
    }

    // ---------------------------------------------------------------- profile

    /** PengaturanKepsek: mode=get_profil, nip → data{...}. */
    static Object getProfil(Req req) {
        String nip = req.need("nip");
        Map<String, Object> g = Db.row("SELECT g.*, u.foto_profil FROM guru g LEFT JOIN users u ON u.user_id = g.user_id"
                + " WHERE g.nip = ?", nip);
        if (g == null) return Json.err("Data tidak ditemukan");
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : new String[] {"nip", "nama_lengkap", "nuptk", "tempat_lahir", "tanggal_lahir", "jabatan",
                "tmt_pengangkatan", "karpeg", "npwp", "alamat", "nomor_telepon", "pendidikan_terakhir",
                "jurusan_perguruan_tinggi", "jenis_kelamin", "agama", "pangkat_golongan"})
            d.put(k, s(g.get(k)));
        d.put("email_akun", s(g.get("email")));
        d.put("foto_url", AuthApi.photoUrl(req, g.get("foto_profil")));
        return Json.ok("data", d);
    }

    /** PengaturanKepsek: multipart mode=update_profil with the fields, optional pass_lama/pass_baru and file foto_baru. */
    static Object updateProfil(Req req) throws Exception {
        String nip = req.need("nip");
        Map<String, Object> u = Db.row("SELECT u.user_id, u.password, u.foto_profil FROM guru g JOIN users u ON u.user_id = g.user_id"
                + " WHERE g.nip = ?", nip);
        if (u == null) return Json.err("Data tidak ditemukan");
        String nama = req.p("nama_lengkap").trim();
        if (nama.isEmpty()) return Json.err("Nama wajib diisi");
        String jk = req.p("jenis_kelamin").trim();
        if (!jk.isEmpty() && !jk.equals("L") && !jk.equals("P")) return Json.err("Jenis kelamin tidak valid");
        LocalDate lahir = date(req, "tanggal_lahir", false), tmt = date(req, "tmt_pengangkatan", false);
        String passBaru = null;
        if (req.has("pass_lama")) {
            if (!req.p("pass_lama").equals(s(u.get("password")))) return Json.err("Password lama salah");
            passBaru = req.p("pass_baru").trim();
            if (passBaru.length() < 6) return Json.err("Password baru minimal 6 karakter");
        }
        Req.Upload foto = req.file("foto_baru");
        if (foto != null && foto.data.length == 0) return Json.err("File foto kosong");
        String pass = passBaru;
        Db.tx(() -> {
            Db.exec("UPDATE guru SET nama_lengkap = ?, nuptk = ?, tempat_lahir = ?, tanggal_lahir = ?, jenis_kelamin = ?, agama = ?,"
                            + " jabatan = ?, pangkat_golongan = ?, tmt_pengangkatan = ?, karpeg = ?, npwp = ?, alamat = ?,"
                            + " nomor_telepon = ?, email = ?, pendidikan_terakhir = ?, jurusan_perguruan_tinggi = ? WHERE nip = ?",
                    nama, req.p("nuptk").trim(), req.p("tempat_lahir").trim(), lahir, jk.isEmpty() ? null : jk,
                    req.p("agama").trim(), req.p("jabatan").trim(), req.p("pangkat_golongan").trim(), tmt,
                    req.p("karpeg").trim(), req.p("npwp").trim(), req.p("alamat").trim(), req.p("no_hp").trim(),
                    req.p("email").trim(), req.p("pendidikan_terakhir").trim(), req.p("jurusan_perguruan_tinggi").trim(), nip);
            if (pass != null) Db.exec("UPDATE users SET password = ? WHERE user_id = ?", pass, u.get("user_id"));
            return null;
        });
        if (foto != null) {
            String file = Store.newName("kepsek_" + nip, foto.ext().isEmpty() ? "jpg" : foto.ext());
            Store.save("assets/user_photos/" + file, foto.data);
            if (u.get("foto_profil") != null) Store.delete("assets/user_photos/" + u.get("foto_profil"));
            Db.exec("UPDATE users SET foto_profil = ? WHERE user_id = ?", file, u.get("user_id"));
        }
        log(nip, "ubah", "Profil", nama + " memperbarui profil" + (pass != null ? " dan password" : "")
                + (foto != null ? " dan foto" : ""));
        return Json.ok("message", "Profil berhasil diperbarui");
    }

    // ---------------------------------------------------------------- teacher attendance reports

    /** A teacher's attendance row of a day as the daily report tags it: hadir, selesai, terlambat, izin, sakit, alfa. */
    static String tagGuru(Map<String, Object> a) {
        if (a == null) return "alfa";
        String st = s(a.get("status"));
        if (st.equals("Sakit")) return "sakit";
        if (st.equals("Izin") || st.equals("Dinas Luar")) return "izin";
        if (st.equals("Alfa")) return "alfa";
        if (a.get("jam_keluar") != null) return "selesai";
        return st.equals("Terlambat") ? "terlambat" : "hadir";
    }

    /** Counts of a teacher's week or range: [hadir, sakit, izin, alfa]; a past school day without a row counts as alfa. */
    static int[] rekapGuru(String nip, LocalDate from, LocalDate to) {
        Map<String, String> byDay = new LinkedHashMap<>();
        for (Map<String, Object> a : Db.rows("SELECT tanggal, status FROM absensi_guru WHERE nip = ? AND tanggal BETWEEN ? AND ?",
                nip, from, to))
            byDay.put(s(a.get("tanggal")), s(a.get("status")));
        int[] c = new int[4];
        LocalDate today = LocalDate.now();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            String st = byDay.get(d.toString());
            if (st == null) {
                if (d.isBefore(today) && d.getDayOfWeek() != DayOfWeek.SUNDAY) c[3]++;
                continue;
            }
            switch (st) {
                case "Hadir": case "Terlambat": c[0]++; break;
                case "Sakit": c[1]++; break;
                case "Izin": case "Dinas Luar": c[2]++; break;
                default: c[3]++;
            }
        }
        return c;
    }

    /** LaporanGuru: mode=harian|mingguan, tanggal → title, data[] of every active teacher. */
    static Object laporanGuru(Req req) {
        LocalDate d = date(req, "tanggal", true);
        boolean harian = req.mode().equals("harian");
        List<Object> out = new ArrayList<>();
        LocalDate mon = senin(d), sat = mon.plusDays(5);
        for (Map<String, Object> g : Db.rows("SELECT nip, nama_lengkap FROM guru WHERE status_akun = 'Aktif' ORDER BY nama_lengkap")) {
            String nip = s(g.get("nip"));
            Map<String, Object> row = Json.obj("nama_lengkap", g.get("nama_lengkap"), "nip", nip);
            if (harian) {
                Map<String, Object> a = Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, d);
                row.put("status_tag", tagGuru(a));
                row.put("foto_absensi", a == null ? "" : s(a.get("foto_masuk")));
                row.put("jam_masuk_fmt", a == null ? "-" : hm(a.get("jam_masuk")));
                row.put("jam_keluar_fmt", a == null ? "-" : hm(a.get("jam_keluar")));
            } else {
                int[] c = rekapGuru(nip, mon, sat);
                row.put("total_hadir", c[0]);
                row.put("total_sakit", c[1]);
                row.put("total_izin", c[2]);
                row.put("total_alfa", c[3]);
            }
            out.add(row);
        }
        String title = harian ? "Absensi Harian: " + hari(d) + ", " + tgl(d)
                : "Rekap Mingguan: " + tglPendek(mon) + " - " + tglPendek(sat);
        return Json.ok("title", title, "data", out);
    }

    /** DetailAbsenGuru: nip, tgl_awal, tgl_akhir → data[] one row per school day. */
    static Object detailAbsenGuru(Req req) {
        String nip = req.need("nip");
        LocalDate from = date(req, "tgl_awal", true), to = date(req, "tgl_akhir", true);
        if (to.isBefore(from) || from.plusDays(62).isBefore(to)) return Json.err("Rentang tanggal tidak valid");
        List<Object> out = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            Map<String, Object> a = Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, d);
            String status;
            if (a == null) status = d.isBefore(today) ? "Alfa" : "Belum Absen";
            else {
                String tag = tagGuru(a);
                status = tag.equals("selesai") ? "Selesai" : Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
            }
            out.add(Json.obj("hari", hari(d), "tanggal_fmt", tglPendek(d), "status", status,
                    "jam_masuk", a == null || a.get("jam_masuk") == null ? "" : hm(a.get("jam_masuk")),
                    "jam_keluar", a == null || a.get("jam_keluar") == null ? "" : hm(a.get("jam_keluar"))));
        }
        return Json.ok("data", out);
    }

    // ---------------------------------------------------------------- student attendance reports

    static Object kelasList(Req req) {
        return Json.ok("data", Db.rows("SELECT nama_kelas, kelas_id FROM kelas ORDER BY tingkat, nama_kelas"));
    }

    /** A student's day: {status, badge_color}; no row is 'Alpa' for a past day, 'Belum Absen' otherwise. */
    static String[] statusSiswa(Map<String, Object> a, LocalDate d) {
        if (a == null) return new String[] {d.isBefore(LocalDate.now()) ? "Alpa" : "Belum Absen", "red"};
        String st = s(a.get("status"));
        switch (st) {
            case "Hadir": return new String[] {st, "green"};
            case "Terlambat": case "Pulang Cepat": return new String[] {st, "orange"};
            case "Sakit": case "Izin": return new String[] {st, "blue"};
            default: return new String[] {st, "red"};
        }
    }

    /** LaporanSiswa: mode=get_laporan, tanggal, kelas_id ("" = every class). */
    static Object laporanSiswa(Req req) {
        LocalDate d = date(req, "tanggal", true);
        Integer kelas = id(req, "kelas_id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : Db.rows("SELECT s.nisn, s.nama_lengkap, k.nama_kelas, a.status, a.jam_masuk, a.jam_pulang,"
                + " a.absen_id FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " LEFT JOIN absensi_siswa a ON a.nisn = s.nisn AND a.tanggal = ?"
                + " WHERE s.status_akun = 'Aktif' AND (? IS NULL OR s.kelas_id = ?) ORDER BY k.tingkat, k.nama_kelas, s.nama_lengkap",
                d, kelas, kelas)) {
            String[] st = statusSiswa(r.get("absen_id") == null ? null : r, d);
            out.add(Json.obj("nisn", r.get("nisn"), "nama_lengkap", r.get("nama_lengkap"), "nama_kelas", r.get("nama_kelas"),
                    "masuk_fmt", hm(r.get("jam_masuk")), "pulang_fmt", hm(r.get("jam_pulang")),
                    "status_final", st[0], "badge_color", st[1]));
        }
        return Json.ok("data", out);
    }

    /** DetailAbsenSiswa: nisn, tgl_awal, tgl_akhir → data[] one row per school day. */
    static Object detailAbsenSiswa(Req req) {
        String nisn = req.need("nisn");
        LocalDate from = date(req, "tgl_awal", true), to = date(req, "tgl_akhir", true);
        if (to.isBefore(from) || from.plusDays(62).isBefore(to)) return Json.err("Rentang tanggal tidak valid");
        List<Object> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            Map<String, Object> a = Db.row("SELECT * FROM absensi_siswa WHERE nisn = ? AND tanggal = ?", nisn, d);
            String[] st = statusSiswa(a, d);
            out.add(Json.obj("hari", hari(d), "tanggal_fmt", tglPendek(d),
                    "masuk", a == null ? "-" : hm(a.get("jam_masuk")), "pulang", a == null ? "-" : hm(a.get("jam_pulang")),
                    "status", st[0], "badge_color", st[1]));
        }
        return Json.ok("data", out);
    }

    /** H, S, I, A of a student's range; a past school day without a row counts as A. */
    static int[] rekapSiswa(String nisn, LocalDate from, LocalDate to) {
        Map<String, String> byDay = new LinkedHashMap<>();
        for (Map<String, Object> a : Db.rows("SELECT tanggal, status FROM absensi_siswa WHERE nisn = ? AND tanggal BETWEEN ? AND ?",
                nisn, from, to))
            byDay.put(s(a.get("tanggal")), s(a.get("status")));
        int[] c = new int[4];
        LocalDate today = LocalDate.now();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            String st = byDay.get(d.toString());
            if (st == null) {
                if (d.isBefore(today) && d.getDayOfWeek() != DayOfWeek.SUNDAY) c[3]++;
                continue;
            }
            switch (st) {
                case "Hadir": case "Terlambat": case "Pulang Cepat": c[0]++; break;
                case "Sakit": c[1]++; break;
                case "Izin": c[2]++; break;
                default: c[3]++;
            }
        }
        return c;
    }

    /** LaporanAbsensiDetail: type=guru|siswa, start_date, kelas_id → the month of start_date up to that day. */
    static Object rekapAbsensi(Req req) {
        String type = req.p("type").trim();
        if (!type.equals("guru") && !type.equals("siswa")) return Json.err("Jenis laporan tidak dikenal");
        LocalDate to = date(req, "start_date", true), from = to.withDayOfMonth(1);
        Map<String, Object> out = Json.ok("date_range", tglPendek(from) + " - " + tglPendek(to));
        List<Object> data = new ArrayList<>();
        if (type.equals("guru")) {
            for (Map<String, Object> g : Db.rows("SELECT nip, nama_lengkap FROM guru WHERE status_akun = 'Aktif' ORDER BY nama_lengkap")) {
                int[] c = rekapGuru(s(g.get("nip")), from, to);
                data.add(Json.obj("nama_lengkap", g.get("nama_lengkap"), "rekap_hadir", c[0], "rekap_sakit", c[1],
                        "rekap_izin", c[2], "rekap_alfa", c[3]));
            }
        } else {
            out.put("list_kelas", Db.rows("SELECT nama_kelas, kelas_id FROM kelas ORDER BY tingkat, nama_kelas"));
            Integer kelas = id(req, "kelas_id");
            for (Map<String, Object> st : Db.rows("SELECT nisn, nama_lengkap FROM siswa WHERE status_akun = 'Aktif'"
                    + " AND (? IS NULL OR kelas_id = ?) ORDER BY nama_lengkap", kelas, kelas)) {
                int[] c = rekapSiswa(s(st.get("nisn")), from, to);
                data.add(Json.obj("nama_lengkap", st.get("nama_lengkap"), "rekap", Json.obj("H", c[0], "S", c[1], "I", c[2], "A", c[3])));
            }
        }
        out.put("data", data);
        return out;
    }

    // ---------------------------------------------------------------- points

    /** LaporanPoin: mode=harian, target=pelanggaran|kebaikan, tanggal, kelas_id. */
    static Object poinHarian(Req req) {
        String target = req.p("target").trim();
        if (!target.equals("pelanggaran") && !target.equals("kebaikan")) return Json.err("Target tidak dikenal");
        LocalDate d = date(req, "tanggal", true);
        Integer kelas = id(req, "kelas_id");
        return Json.ok("data", Db.rows("SELECT s.nama_lengkap, k.nama_kelas, COALESCE(m.nama, NULLIF(p.keterangan, ''), p.jenis) AS jenis,"
                + " p.poin FROM poin_siswa p JOIN siswa s ON s.nisn = p.nisn JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " LEFT JOIN poin_master m ON m.poin_id = p.poin_id"
                + " WHERE p.tanggal = ? AND p.jenis = ? AND (? IS NULL OR s.kelas_id = ?) ORDER BY p.jam_catat, p.id",
                d, target, kelas, kelas));
    }

    /** LaporanPoin: mode=semester, kelas_id → every student's balance (violations minus good deeds) in the active year. */
    static Object poinSemester(Req req) {
        Integer kelas = id(req, "kelas_id");
        return Json.ok("data", Db.rows("SELECT s.nama_lengkap, k.nama_kelas,"
                + " COALESCE(SUM(CASE WHEN p.jenis = 'pelanggaran' THEN p.poin WHEN p.jenis = 'kebaikan' THEN -p.poin END), 0) AS saldo_live"
                + " FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " LEFT JOIN poin_siswa p ON p.nisn = s.nisn AND p.tahun_id = ?"
                + " WHERE s.status_akun = 'Aktif' AND (? IS NULL OR s.kelas_id = ?)"
                + " GROUP BY s.nisn, s.nama_lengkap, k.nama_kelas, k.tingkat ORDER BY saldo_live DESC, k.tingkat, s.nama_lengkap",
                tahunAktif(), kelas, kelas));
    }

    // ---------------------------------------------------------------- journals

    static Object jurnalFilter(Req req) {
        return Json.ok("data", Json.obj(
                "kelas", Db.rows("SELECT nama_kelas, kelas_id FROM kelas ORDER BY tingkat, nama_kelas"),
                "mapel", Db.rows("SELECT nama_mapel, mapel_id FROM mapel ORDER BY nama_mapel")));
    }

    /** The active year's lessons on weekday hari with the report's filters (kelas_id, mapel_id, keyword). */
    static List<Map<String, Object>> lessons(Req req, String hari) {
        Integer kelas = id(req, "kelas_id"), mapel = id(req, "mapel_id");
        String kw = "%" + req.p("keyword").trim().toLowerCase() + "%";
        return Db.rows("SELECT j.jadwal_id, j.jam_ke, j.jam_mulai, j.jam_selesai, k.nama_kelas, m.nama_mapel, g.nip, g.nama_lengkap"
                + " FROM jadwal j JOIN kelas k ON k.kelas_id = j.kelas_id JOIN mapel m ON m.mapel_id = j.mapel_id"
                + " JOIN guru g ON g.nip = j.nip_guru WHERE j.tahun_id = ? AND j.hari = ?"
                + " AND (? IS NULL OR j.kelas_id = ?) AND (? IS NULL OR j.mapel_id = ?)"
                + " AND (LOWER(g.nama_lengkap) LIKE ? OR LOWER(m.nama_mapel) LIKE ? OR LOWER(k.nama_kelas) LIKE ?)"
                + " ORDER BY j.jam_mulai, k.tingkat, k.nama_kelas",
                tahunAktif(), hari, kelas, kelas, mapel, mapel, kw, kw, kw);
    }

    /** LaporanJurnal: mode=harian, tanggal, kelas_id, mapel_id, keyword → every lesson of that day with its journal. */
    static Object jurnalHarian(Req req) {
        LocalDate d = date(req, "tanggal", true);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : lessons(req, hari(d))) {
            Map<String, Object> j = Db.row("SELECT * FROM jurnal WHERE jadwal_id = ? AND tanggal = ?", l.get("jadwal_id"), d);
            out.add(Json.obj("jam_pelajaran", "Jam " + l.get("jam_ke") + " (" + hm(l.get("jam_mulai")) + "-" + hm(l.get("jam_selesai")) + ")",
                    "nama_kelas", l.get("nama_kelas"), "nama_guru", l.get("nama_lengkap"), "nama_mapel", l.get("nama_mapel"),
                    "status_absensi", j == null ? "Belum Mengisi" : j.get("status_absensi"),
                    "jam_input", j == null ? "-" : hm(j.get("jam_input")),
                    "materi", j == null ? "" : s(j.get("materi")),
                    "foto_url", j == null ? "" : req.url(s(j.get("foto"))),
                    "foto_url_2", j == null ? "" : req.url(s(j.get("foto_2")))));
        }
        return Json.ok("data", out);
    }

    /** LaporanJurnal: mode=mingguan → per teacher: lessons of the week, journals 'Hadir', lessons missed (past or not Hadir). */
    static Object jurnalMingguan(Req req) {
        LocalDate mon = senin(date(req, "tanggal", true)), today = LocalDate.now();
        Map<String, Map<String, Object>> per = new LinkedHashMap<>();
        for (int i = 0; i < 6; i++) {
            LocalDate d = mon.plusDays(i);
            for (Map<String, Object> l : lessons(req, hari(d))) {
                Map<String, Object> t = per.computeIfAbsent(s(l.get("nip")), k -> Json.obj("nama_lengkap", l.get("nama_lengkap"),
                        "nip", k, "total_jadwal", 0, "total_hadir", 0, "total_tidak_hadir", 0));
                t.merge("total_jadwal", 1, (a, b) -> (Integer) a + (Integer) b);
                String st = Db.str("SELECT status_absensi FROM jurnal WHERE jadwal_id = ? AND tanggal = ?", l.get("jadwal_id"), d);
                if (st.equals("Hadir")) t.merge("total_hadir", 1, (a, b) -> (Integer) a + (Integer) b);
                else if (!st.isEmpty() || d.isBefore(today)) t.merge("total_tidak_hadir", 1, (a, b) -> (Integer) a + (Integer) b);
            }
        }
        List<Object> out = new ArrayList<>(per.values());
        out.sort((a, b) -> s(((Map<?, ?>) a).get("nama_lengkap")).compareTo(s(((Map<?, ?>) b).get("nama_lengkap"))));
        return Json.ok("data", out);
    }

    // ---------------------------------------------------------------- directories and log

    /** DataGuru: keyword, page → data[] (PAGE_DIRECTORY a page; an empty page past the end). */
    static Object dataGuru(Req req) {
        String kw = "%" + req.p("keyword").trim().toLowerCase() + "%";
        int page = Math.max(1, req.i("page", 1));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : Db.rows("SELECT g.nama_lengkap, g.nip, g.jabatan, g.status_akun, g.jenis_kelamin, u.foto_profil,"
                + " (SELECT MIN(nama_kelas) FROM kelas k WHERE k.nip_wali = g.nip) AS wali_kelas"
                + " FROM guru g LEFT JOIN users u ON u.user_id = g.user_id"
                + " WHERE LOWER(g.nama_lengkap) LIKE ? OR g.nip LIKE ? ORDER BY g.nama_lengkap LIMIT ? OFFSET ?",
                kw, kw, PAGE_DIRECTORY, (page - 1) * PAGE_DIRECTORY)) {
            g.put("wali_kelas", s(g.get("wali_kelas")));
            g.put("jabatan", s(g.get("jabatan")));
            g.put("foto_url", AuthApi.photoUrl(req, g.remove("foto_profil")));
            out.add(g);
        }
        return Json.ok("data", out, "page", page);
    }

    /** DataSiswa: keyword, kelas_id, page → list_kelas, data[]. */
    static Object dataSiswa(Req req) {
        String kw = "%" + req.p("keyword").trim().toLowerCase() + "%";
        Integer kelas = id(req, "kelas_id");
        int page = Math.max(1, req.i("page", 1));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> st : Db.rows("SELECT s.nama_lengkap, s.nisn, s.tempat_lahir, s.tanggal_lahir, k.nama_kelas,"
                + " s.status_akun, s.jenis_kelamin, u.foto_profil FROM siswa s LEFT JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " LEFT JOIN users u ON u.user_id = s.user_id WHERE (LOWER(s.nama_lengkap) LIKE ? OR s.nisn LIKE ?)"
                + " AND (? IS NULL OR s.kelas_id = ?) ORDER BY s.nama_lengkap LIMIT ? OFFSET ?",
                kw, kw, kelas, kelas, PAGE_DIRECTORY, (page - 1) * PAGE_DIRECTORY)) {
            Object lahir = st.get("tanggal_lahir");
            st.put("tanggal_lahir", lahir == null ? "" : tgl(LocalDate.parse(lahir.toString())));
            st.put("tempat_lahir", s(st.get("tempat_lahir")));
            st.put("foto_url", AuthApi.photoUrl(req, st.remove("foto_profil")));
            out.add(st);
        }
        return Json.ok("list_kelas", Db.rows("SELECT nama_kelas, kelas_id FROM kelas ORDER BY tingkat, nama_kelas"),
                "data", out, "page", page);
    }

    /** LogAktivitas: tanggal, keyword, tipe_aksi, page → data[] newest first (PAGE_LOG a page). */
    static Object logAktivitas(Req req) {
        LocalDate d = date(req, "tanggal", false);
        String tipe = req.p("tipe_aksi").trim();
        String kw = "%" + req.p("keyword").trim().toLowerCase() + "%";
        int page = Math.max(1, req.i("page", 1));
        return Json.ok("data", Db.rows("SELECT p.nama_lengkap AS nama_pengguna, l.deskripsi, l.modul, l.waktu AS timestamp, l.tipe_aksi"
                + " FROM log_aktivitas l LEFT JOIN v_pengguna p ON p.user_id = l.user_id"
                + " WHERE (? IS NULL OR CAST(l.waktu AS DATE) = ?) AND (? = '' OR l.tipe_aksi = ?)"
                + " AND (LOWER(l.deskripsi) LIKE ? OR LOWER(l.modul) LIKE ? OR LOWER(COALESCE(p.nama_lengkap, 'sistem')) LIKE ?)"
                + " ORDER BY l.waktu DESC, l.log_id DESC LIMIT ? OFFSET ?",
                d, d, tipe, tipe, kw, kw, kw, PAGE_LOG, (page - 1) * PAGE_LOG), "page", page);
    }

    // ---------------------------------------------------------------- teacher leave

    /** InputIzinGuru (GET): the active teachers (not the principal). */
    static Object guruList(Req req) {
        return Json.ok("data", Db.rows("SELECT nama_lengkap, nip FROM guru WHERE status_akun = 'Aktif'"
                + " AND COALESCE(jabatan, '') <> 'Kepala Sekolah' ORDER BY nama_lengkap"));
    }

    /** InputIzinGuru: nip, status (Izin|Sakit|Dinas Luar), durasi (days), start_date, keterangan → one row per school day. */
    static Object inputIzin(Req req) throws Exception {
        String nip = req.need("nip");
        String nama = Db.str("SELECT nama_lengkap FROM guru WHERE nip = ?", nip);
        if (nama.isEmpty()) return Json.err("Guru tidak ditemukan");
        String status = req.p("status").trim();
        if (!Arrays.asList("Izin", "Sakit", "Dinas Luar").contains(status)) return Json.err("Status tidak dikenal: " + status);
        int durasi = req.i("durasi", 0);
        if (durasi < 1 || durasi > 30) return Json.err("Durasi harus 1 sampai 30 hari");
        LocalDate start = date(req, "start_date", true);
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = start; days.size() < durasi; d = d.plusDays(1))
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) days.add(d);
        for (LocalDate d : days)
            if (Db.num("SELECT COUNT(*) FROM absensi_guru WHERE nip = ? AND tanggal = ? AND jam_masuk IS NOT NULL", nip, d) > 0)
                return Json.err(nama + " sudah absen masuk pada " + d);
        String ket = req.p("keterangan").trim();
        Db.tx(() -> {
            for (LocalDate d : days) {
                Db.exec("DELETE FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, d);
                Db.exec("INSERT INTO absensi_guru (nip, tanggal, status, keterangan, sumber) VALUES (?, ?, ?, ?, 'KEPSEK')",
                        nip, d, status, ket);
            }
            return null;
        });
        String kepsek = Db.str("SELECT username FROM users WHERE role_id = 2 ORDER BY user_id LIMIT 1");
        log(kepsek, "tambah", "Izin Guru", status + " untuk " + nama + " " + durasi + " hari mulai " + start);
        return Json.ok("message", status + " " + nama + " tersimpan: " + days.get(0) + " s.d " + days.get(days.size() - 1));
    }

    // ---------------------------------------------------------------- lesson plans (RPM)

    /** SupervisiRPMKepsek: mode=get_list, nip → every teacher with lessons this year and their subjects by grade. */
    static Object rpmList(Req req) {
        kepsek(req);
        int tahun = tahunAktif();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : Db.rows("SELECT DISTINCT g.nip, g.nama_lengkap FROM jadwal j JOIN guru g ON g.nip = j.nip_guru"
                + " WHERE j.tahun_id = ? ORDER BY g.nama_lengkap", tahun)) {
            List<Object> mapels = new ArrayList<>();
            for (Map<String, Object> m : Db.rows("SELECT DISTINCT m.mapel_id, m.nama_mapel, k.tingkat FROM jadwal j"
                    + " JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id"
                    + " WHERE j.tahun_id = ? AND j.nip_guru = ? ORDER BY m.nama_mapel, k.tingkat", tahun, g.get("nip"))) {
                Map<String, Object> rpm = Db.row("SELECT r.* FROM rpm_guru r JOIN kelas k ON k.kelas_id = r.kelas_id"
                        + " WHERE r.nip = ? AND r.mapel_id = ? AND k.tingkat = ? ORDER BY r.tanggal_upload DESC LIMIT 1",
                        g.get("nip"), m.get("mapel_id"), m.get("tingkat"));
                Map<String, Object> o = Json.obj("mapel_id", m.get("mapel_id"), "nama_mapel", m.get("nama_mapel"),
                        "tingkat_kelas", m.get("tingkat"), "rpm_id", rpm == null ? "" : rpm.get("rpm_id"),
                        "tanggal_upload", rpm == null ? "" : rpm.get("tanggal_upload"),
                        "status_validasi", rpm == null ? "Belum Diperiksa" : rpm.get("status_validasi"));
                for (String f : RPM_FILES) o.put(f, rpm == null ? "" : s(rpm.get(f)));
                o.put("catatan_kepsek", rpm == null ? "" : s(rpm.get("catatan_kepsek")));
                o.put("multi_rpm_files", rpm == null ? List.of() : Db.rows("SELECT id_file, file_path FROM rpm_file"
                        + " WHERE rpm_id = ? ORDER BY id_file", rpm.get("rpm_id")));
                mapels.add(o);
            }
            out.add(Json.obj("nip", g.get("nip"), "nama_lengkap", g.get("nama_lengkap"), "mapels", mapels));
        }
        return Json.ok("data", out);
    }

    /** SupervisiRPMKepsek: mode=simpan_validasi, nip, rpm_id, status_validasi, catatan_kepsek, files_to_delete, multi_files_to_delete. */
    static Object rpmValidasi(Req req) throws Exception {
        String nip = kepsek(req);
        Integer rpmId = id(req, "rpm_id");
        Map<String, Object> rpm = rpmId == null ? null : Db.row("SELECT * FROM rpm_guru WHERE rpm_id = ?", rpmId);
        if (rpm == null) return Json.err("Data RPM tidak ditemukan");
        String status = req.p("status_validasi").trim();
        if (!Arrays.asList("Belum Diperiksa", "Revisi", "Disetujui").contains(status)) return Json.err("Status tidak dikenal: " + status);
        List<String> cols = new ArrayList<>(), multi = new ArrayList<>();
        for (String c : req.p("files_to_delete").split(",")) {
            if (c.isBlank()) continue;
            if (!RPM_FILES.contains(c.trim())) return Json.err("Berkas tidak dikenal: " + c.trim());
            cols.add(c.trim());
        }
        for (String c : req.p("multi_files_to_delete").split(",")) {
            if (c.isBlank()) continue;
            if (Db.num("SELECT COUNT(*) FROM rpm_file WHERE id_file = ? AND rpm_id = ?", c.trim(), rpmId) == 0)
                return Json.err("Berkas RPM tidak ditemukan: " + c.trim());
            multi.add(c.trim());
        }
        if (!status.equals("Revisi") && !(cols.isEmpty() && multi.isEmpty()))
            return Json.err("Berkas hanya dapat ditandai revisi dengan status Revisi");
        List<String> files = new ArrayList<>();
        Db.tx(() -> {
            Db.exec("UPDATE rpm_guru SET status_validasi = ?, catatan_kepsek = ?, nip_validator = ?, tanggal_validasi = ?"
                    + " WHERE rpm_id = ?", status, req.p("catatan_kepsek").trim(), nip, LocalDateTime.now().withNano(0), rpmId);
            for (String c : cols) {
                if (rpm.get(c) != null) files.add(s(rpm.get(c)));
                Db.exec("UPDATE rpm_guru SET " + c + " = NULL WHERE rpm_id = ?", rpmId); // c is one of RPM_FILES
            }
            for (String m : multi) {
                files.add(Db.str("SELECT file_path FROM rpm_file WHERE id_file = ?", m));
                Db.exec("DELETE FROM rpm_file WHERE id_file = ?", m);
            }
            return null;
        });
        for (String f : files) Store.delete("assets/file_rpm/" + f);
        String guru = Db.str("SELECT nama_lengkap FROM guru WHERE nip = ?", rpm.get("nip"));
        log(nip, "ubah", "Supervisi RPM", "Validasi RPM " + guru + ": " + status);
        return Json.ok("message", "Validasi tersimpan: " + status
                + (files.isEmpty() ? "" : " (" + (cols.size() + multi.size()) + " berkas harus diunggah ulang)"));
    }
}
