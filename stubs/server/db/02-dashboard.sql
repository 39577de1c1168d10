-- Stand-in of the school's web API: seed of the home screens (published app version, announcements, a student's
-- attendance and points, the activity log and unread suggestions). Dates are relative to CURRENT_DATE; nothing is dated today.

-- The published build the update check compares with the installed versionCode (1); download_path is a store path.
CREATE TABLE app_version (
  id INT AUTO_INCREMENT PRIMARY KEY,
  version_code INT NOT NULL,
  version_name VARCHAR(20) NOT NULL,
  download_path VARCHAR(200) NOT NULL,
  force_update TINYINT NOT NULL DEFAULT 0,
  message VARCHAR(500) NOT NULL
);

INSERT INTO app_version (version_code, version_name, download_path, force_update, message) VALUES
 (1, '1.0', 'uploads/apk/mysmansawabula-1.0.apk', 0, 'Versi 1.0 adalah versi terbaru.');

INSERT INTO pengumuman (judul, isi, tanggal, kategori, user_id, lampiran) VALUES
 ('Jadwal Penilaian Akhir Semester', 'Penilaian akhir semester ganjil dimulai pekan depan. Jadwal lengkap ada pada lampiran.',
  DATEADD('DAY', -2, CURRENT_DATE), 'Akademik', 2, 'uploads/pengumuman/jadwal_pas_ganjil.pdf'),
 ('Lomba Kebersihan Kelas', 'Setiap kelas menyiapkan kelasnya untuk penilaian lomba kebersihan hari Jumat.',
  DATEADD('DAY', -5, CURRENT_DATE), 'Kegiatan Siswa', 3, ''),
 ('Libur Awal Semester', 'Kegiatan belajar dimulai kembali sesuai kalender pendidikan.',
  DATEADD('DAY', -40, CURRENT_DATE), 'Penting', 2, '');

-- Ahmad Fauzi (0081234561, X-1): attendance of earlier days and points of the active year.
INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status, status_masuk, status_pulang, sumber, keterangan) VALUES
 ('0081234561', DATEADD('DAY', -8, CURRENT_DATE), TIME '07:02:00', TIME '14:05:00', 'Hadir', 'Tepat Waktu', 'Pulang', 'QR', ''),
 ('0081234561', DATEADD('DAY', -7, CURRENT_DATE), TIME '07:05:00', TIME '14:02:00', 'Hadir', 'Tepat Waktu', 'Pulang', 'QR', ''),
 ('0081234561', DATEADD('DAY', -6, CURRENT_DATE), TIME '07:31:00', TIME '14:01:00', 'Terlambat', 'Terlambat', 'Pulang', 'QR', ''),
 ('0081234561', DATEADD('DAY', -5, CURRENT_DATE), NULL, NULL, 'Sakit', NULL, NULL, 'MANUAL', 'Demam'),
 ('0081234561', DATEADD('DAY', -4, CURRENT_DATE), TIME '07:00:00', TIME '11:30:00', 'Pulang Cepat', 'Tepat Waktu', 'Pulang Cepat', 'QR', 'Izin keluarga');

INSERT INTO poin_siswa (nisn, poin_id, tahun_id, tanggal, jam_catat, jenis, poin, keterangan, nip_pencatat) VALUES
 ('0081234561', 1, 2, DATEADD('DAY', -6, CURRENT_DATE), TIME '07:35:00', 'pelanggaran', 5, 'Datang 07:31', '198503142010012001'),
 ('0081234561', 4, 2, DATEADD('DAY', -3, CURRENT_DATE), TIME '07:20:00', 'pelanggaran', 5, 'Tanpa dasi', '198503142010012001'),
 ('0081234561', 11, 2, DATEADD('DAY', -9, CURRENT_DATE), TIME '08:00:00', 'kebaikan', 5, 'Pemimpin upacara', '198503142010012001');

INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi, waktu) VALUES
 (NULL, 'tambah', 'Sistem', 'Rekap absensi harian dibuat otomatis', DATEADD('HOUR', -26, CURRENT_TIMESTAMP)),
 (3, 'tambah', 'Jurnal', 'Siti Rahmawati, S.Pd. mengisi jurnal Matematika X-1', DATEADD('HOUR', -25, CURRENT_TIMESTAMP));

-- Suggestions not yet read by the counselling teacher and the principal (the second is read by the counselling teacher).
INSERT INTO saran (user_id, pengirim_role, kategori, isi_saran, dibaca_bk, dibaca_kepsek, created_at) VALUES
 (8, 'siswa', 'Fasilitas', 'Mohon kipas angin di kelas X-1 diperbaiki.', 0, 0, DATEADD('DAY', -1, CURRENT_TIMESTAMP)),
 (14, 'ortu', 'Pembelajaran', 'Mohon info jadwal ujian dibagikan lebih awal.', 1, 0, DATEADD('DAY', -2, CURRENT_TIMESTAMP));
