-- Stand-in of the school's web API: the seed of the shared school data (accounts, classes, students, timetable, catalogues).
-- Logins (username / password):
--   admin / admin123 (1 admin)               196805121990031004 / kepsek123 (2 principal)
--   198503142010012001 / guru123 (3, wali X-1) 198807222014031002 / guru123 (3, wali XI-1)
--   199002102019032003 / guru123 (3, wali XII-1) 199105052020121004 / guru123 (3, not a homeroom teacher)
--   198709182011012005 / bk123 (4 counselling)  0081234561 / siswa123 (5, X-1; every student: siswa123)
--   7401011203780001 / ortu123 (6, parent of 0081234561 in X-1 and 0071234564 in XI-1)

INSERT INTO pengaturan_sekolah (kunci, nilai) VALUES
 ('nama_sekolah', 'SMA Negeri 1 Wabula'),
 ('logo_sekolah', 'assets/img/logo_sekolah.png'),
 ('jam_masuk', '07:15:00'),
 ('jam_pulang', '14:00:00'),
 ('sekolah_lat', '-5.614058'),
 ('sekolah_lon', '122.852979'),
 ('radius_meter', '70');

INSERT INTO tahun_ajaran (tahun_id, tahun_mulai, tahun_selesai, semester, tanggal_mulai, tanggal_selesai, is_aktif) VALUES
 (1, 2025, 2026, 'Genap', DATE '2026-01-05', DATE '2026-06-20', 0),
 (2, 2026, 2027, 'Ganjil', DATE '2026-07-13', DATE '2026-12-19', 1);

INSERT INTO users (user_id, username, password, role_id, nama_lengkap, foto_profil) VALUES
 (1, 'admin', 'admin123', 1, 'Administrator', NULL),
 (2, '196805121990031004', 'kepsek123', 2, NULL, NULL),
 (3, '198503142010012001', 'guru123', 3, NULL, NULL),
 (4, '198807222014031002', 'guru123', 3, NULL, NULL),
 (5, '199002102019032003', 'guru123', 3, NULL, NULL),
 (6, '199105052020121004', 'guru123', 3, NULL, NULL),
 (7, '198709182011012005', 'bk123', 4, NULL, NULL),
 (8, '0081234561', 'siswa123', 5, NULL, NULL),
 (9, '0081234562', 'siswa123', 5, NULL, NULL),
 (10, '0081234563', 'siswa123', 5, NULL, NULL),
 (11, '0071234564', 'siswa123', 5, NULL, NULL),
 (12, '0071234565', 'siswa123', 5, NULL, NULL),
 (13, '0061234566', 'siswa123', 5, NULL, NULL),
 (14, '7401011203780001', 'ortu123', 6, NULL, NULL);

INSERT INTO guru (nip, user_id, nuptk, nama_lengkap, jenis_kelamin, tempat_lahir, tanggal_lahir, agama, alamat,
                  nomor_telepon, email, pendidikan_terakhir, jurusan_perguruan_tinggi, jabatan, pangkat_golongan,
                  tmt_pengangkatan, karpeg, npwp) VALUES
 ('196805121990031004', 2, '1844746648200003', 'Drs. Hasanuddin, M.Pd.', 'L', 'Baubau', DATE '1968-05-12', 'Islam',
  'Jl. Pendidikan No. 1, Wabula', '081234500001', 'hasanuddin@school.example', 'S2', 'Manajemen Pendidikan',
  'Kepala Sekolah', 'Pembina Utama Muda (IV/c)', DATE '1990-03-01', 'E 123456', '12.345.678.9-001.000'),
 ('198503142010012001', 3, '2646763664300012', 'Siti Rahmawati, S.Pd.', 'P', 'Pasarwajo', DATE '1985-03-14', 'Islam',
  'Jl. Merdeka No. 12, Wabula', '081234500002', 'siti@school.example', 'S1', 'Pendidikan Matematika',
  'Guru Mata Pelajaran', 'Penata (III/c)', DATE '2010-01-01', NULL, NULL),
 ('198807222014031002', 4, '3054766667200013', 'Budi Santoso, S.Pd.', 'L', 'Kendari', DATE '1988-07-22', 'Islam',
  'Jl. Pantai No. 3, Wabula', '081234500003', 'budi@school.example', 'S1', 'Pendidikan Fisika',
  'Guru Mata Pelajaran', 'Penata Muda Tk. I (III/b)', DATE '2014-03-01', NULL, NULL),
 ('199002102019032003', 5, '7542768669230002', 'Dewi Lestari, S.Si.', 'P', 'Raha', DATE '1990-02-10', 'Kristen',
  'Jl. Kelapa No. 8, Wabula', '081234500004', 'dewi@school.example', 'S1', 'Biologi',
  'Guru Mata Pelajaran', 'Penata Muda (III/a)', DATE '2019-03-01', NULL, NULL),
 ('199105052020121004', 6, NULL, 'Andi Saputra, S.Pd.', 'L', 'Baubau', DATE '1991-05-05', 'Islam',
  'Jl. Lorong Damai No. 2, Wabula', '081234500005', 'andi@school.example', 'S1', 'Pendidikan Bahasa Inggris',
  'Guru Mata Pelajaran', '- (Honorer/Non-PNS)', DATE '2020-12-01', NULL, NULL),
 ('198709182011012005', 7, '4250765666210003', 'Rina Marlina, S.Psi.', 'P', 'Makassar', DATE '1987-09-18', 'Islam',
  'Jl. Anggrek No. 5, Wabula', '081234500006', 'rina@school.example', 'S1', 'Psikologi',
  'Guru BK', 'Penata (III/c)', DATE '2011-01-01', NULL, NULL);

INSERT INTO kelas (kelas_id, nama_kelas, tingkat, nip_wali, ruang) VALUES
 (1, 'X-1', 10, '198503142010012001', 'R.101'),
 (2, 'XI-1', 11, '198807222014031002', 'R.201'),
 (3, 'XII-1', 12, '199002102019032003', 'R.301');

INSERT INTO siswa (nisn, user_id, nis, kode_qr, nama_lengkap, nama_panggilan, jenis_kelamin, tempat_lahir, tanggal_lahir,
                   agama, alamat, no_hp, email, kelas_id) VALUES
 ('0081234561', 8, '2526001', 'SMANSA-0081234561', 'Ahmad Fauzi', 'Ahmad', 'L', 'Wabula', DATE '2010-04-02', 'Islam',
  'Desa Wabula, Kec. Wabula', '085200000001', 'ahmad@student.school.example', 1),
 ('0081234562', 9, '2526002', 'SMANSA-0081234562', 'Nur Aisyah', 'Aisyah', 'P', 'Pasarwajo', DATE '2010-08-17', 'Islam',
  'Desa Wasuemba, Kec. Wabula', '085200000002', 'aisyah@student.school.example', 1),
 ('0081234563', 10, '2526003', 'SMANSA-0081234563', 'Rizky Pratama', 'Rizky', 'L', 'Baubau', DATE '2010-01-23', 'Islam',
  'Desa Koholimombono, Kec. Wabula', '085200000003', 'rizky@student.school.example', 1),
 ('0071234564', 11, '2425004', 'SMANSA-0071234564', 'Putri Ayu Lestari', 'Putri', 'P', 'Wabula', DATE '2009-06-11', 'Islam',
  'Desa Wabula, Kec. Wabula', '085200000004', 'putri@student.school.example', 2),
 ('0071234565', 12, '2425005', 'SMANSA-0071234565', 'Muhammad Ilham', 'Ilham', 'L', 'Kendari', DATE '2009-11-30', 'Islam',
  'Desa Wasampela, Kec. Wabula', '085200000005', 'ilham@student.school.example', 2),
 ('0061234566', 13, '2324006', 'SMANSA-0061234566', 'Dinda Maharani', 'Dinda', 'P', 'Raha', DATE '2008-02-14', 'Kristen',
  'Desa Wabula I, Kec. Wabula', '085200000006', 'dinda@student.school.example', 3);

INSERT INTO ortu (nik, user_id, nama_lengkap, pekerjaan, no_hp, alamat) VALUES
 ('7401011203780001', 14, 'Abdul Rahman', 'Nelayan', '081299900001', 'Desa Wabula, Kec. Wabula');

INSERT INTO ortu_siswa (nik_ortu, nisn, hubungan) VALUES
 ('7401011203780001', '0081234561', 'Ayah'),
 ('7401011203780001', '0071234564', 'Ayah');

INSERT INTO mapel (mapel_id, kode_mapel, nama_mapel, kkm) VALUES
 (1, 'MTK', 'Matematika', 75),
 (2, 'BIN', 'Bahasa Indonesia', 75),
 (3, 'BIG', 'Bahasa Inggris', 75),
 (4, 'FIS', 'Fisika', 70),
 (5, 'BIO', 'Biologi', 70),
 (6, 'SEJ', 'Sejarah', 75),
 (7, 'BK', 'Bimbingan Konseling', 75);

-- Timetable of the active year (tahun_id 2). Periods: 1-2 07:30-09:00, 3-4 09:15-10:45, 5-6 11:00-12:30.
-- Siti (wali X-1) has a lesson every day Senin..Sabtu.
INSERT INTO jadwal (tahun_id, kelas_id, mapel_id, nip_guru, hari, jam_ke, jam_mulai, jam_selesai, ruang) VALUES
 (2, 1, 1, '198503142010012001', 'Senin',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.101'),
 (2, 1, 1, '198503142010012001', 'Rabu',   '1-2', TIME '07:30:00', TIME '09:00:00', 'R.101'),
 (2, 1, 1, '198503142010012001', 'Jumat',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.101'),
 (2, 2, 1, '198503142010012001', 'Selasa', '1-2', TIME '07:30:00', TIME '09:00:00', 'R.201'),
 (2, 2, 1, '198503142010012001', 'Kamis',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.201'),
 (2, 2, 1, '198503142010012001', 'Sabtu',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.201'),
 (2, 1, 2, '198503142010012001', 'Jumat',  '5-6', TIME '11:00:00', TIME '12:30:00', 'R.101'),
 (2, 1, 4, '198807222014031002', 'Selasa', '1-2', TIME '07:30:00', TIME '09:00:00', 'R.101'),
 (2, 1, 4, '198807222014031002', 'Kamis',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.101'),
 (2, 1, 4, '198807222014031002', 'Sabtu',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.101'),
 (2, 2, 4, '198807222014031002', 'Senin',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.201'),
 (2, 2, 4, '198807222014031002', 'Rabu',   '1-2', TIME '07:30:00', TIME '09:00:00', 'R.201'),
 (2, 2, 4, '198807222014031002', 'Jumat',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.201'),
 (2, 1, 3, '199105052020121004', 'Senin',  '3-4', TIME '09:15:00', TIME '10:45:00', 'R.101'),
 (2, 1, 3, '199105052020121004', 'Rabu',   '3-4', TIME '09:15:00', TIME '10:45:00', 'R.101'),
 (2, 2, 3, '199105052020121004', 'Selasa', '3-4', TIME '09:15:00', TIME '10:45:00', 'R.201'),
 (2, 2, 3, '199105052020121004', 'Kamis',  '3-4', TIME '09:15:00', TIME '10:45:00', 'R.201'),
 (2, 3, 3, '199105052020121004', 'Senin',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.301'),
 (2, 3, 3, '199105052020121004', 'Rabu',   '1-2', TIME '07:30:00', TIME '09:00:00', 'R.301'),
 (2, 3, 3, '199105052020121004', 'Jumat',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.301'),
 (2, 1, 5, '199002102019032003', 'Selasa', '3-4', TIME '09:15:00', TIME '10:45:00', 'R.101'),
 (2, 1, 5, '199002102019032003', 'Kamis',  '3-4', TIME '09:15:00', TIME '10:45:00', 'R.101'),
 (2, 2, 5, '199002102019032003', 'Senin',  '3-4', TIME '09:15:00', TIME '10:45:00', 'R.201'),
 (2, 2, 5, '199002102019032003', 'Rabu',   '3-4', TIME '09:15:00', TIME '10:45:00', 'R.201'),
 (2, 3, 5, '199002102019032003', 'Selasa', '1-2', TIME '07:30:00', TIME '09:00:00', 'R.301'),
 (2, 3, 5, '199002102019032003', 'Kamis',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.301'),
 (2, 3, 5, '199002102019032003', 'Sabtu',  '1-2', TIME '07:30:00', TIME '09:00:00', 'R.301'),
 (2, 3, 6, '196805121990031004', 'Senin',  '3-4', TIME '09:15:00', TIME '10:45:00', 'R.301'),
 (2, 3, 7, '198709182011012005', 'Sabtu',  '3-4', TIME '09:15:00', TIME '10:45:00', 'R.301');

INSERT INTO poin_master (poin_id, jenis, kategori, nama, poin) VALUES
 (1, 'pelanggaran', 'Kedisiplinan', 'Terlambat datang ke sekolah', 5),
 (2, 'pelanggaran', 'Kedisiplinan', 'Tidak mengikuti upacara bendera', 10),
 (3, 'pelanggaran', 'Kedisiplinan', 'Membolos pada jam pelajaran', 20),
 (4, 'pelanggaran', 'Kerapian', 'Seragam tidak sesuai ketentuan', 5),
 (5, 'pelanggaran', 'Kerapian', 'Rambut tidak rapi atau gondrong (putra)', 10),
 (6, 'pelanggaran', 'Ketertiban', 'Membawa HP saat ujian tanpa izin', 15),
 (7, 'pelanggaran', 'Ketertiban', 'Merokok di lingkungan sekolah', 50),
 (8, 'pelanggaran', 'Ketertiban', 'Berkelahi', 75),
 (9, 'kebaikan', 'Prestasi', 'Juara lomba tingkat kabupaten', 20),
 (10, 'kebaikan', 'Prestasi', 'Juara lomba tingkat provinsi', 40),
 (11, 'kebaikan', 'Sikap', 'Menjadi petugas upacara', 5),
 (12, 'kebaikan', 'Sikap', 'Membantu kegiatan sekolah', 10);

INSERT INTO jenis_tindakan (tindak_id, group_name, keterangan_tindakan, poin_min) VALUES
 (1, 'Pembinaan Ringan', 'Teguran lisan oleh wali kelas', 10),
 (2, 'Pembinaan Ringan', 'Teguran tertulis', 25),
 (3, 'Pembinaan Sedang', 'Pemanggilan orang tua', 50),
 (4, 'Pembinaan Sedang', 'Surat perjanjian siswa', 75),
 (5, 'Pembinaan Berat', 'Skorsing', 100);

INSERT INTO ekskul (ekskul_id, nama_ekskul, deskripsi, metode_absensi) VALUES
 (1, 'Pramuka', 'Gerakan Pramuka gugus depan sekolah', 'MANUAL'),
 (2, 'Basket', 'Tim bola basket sekolah', 'SCAN');

INSERT INTO pembina_ekskul (ekskul_id, nip, peran, nama_kelompok) VALUES
 (1, '199105052020121004', 'Pembina', 'Putra'),
 (1, '198503142010012001', 'Pembina', 'Putri'),
 (2, '198807222014031002', 'Pelatih', '');

INSERT INTO anggota_ekskul (ekskul_id, nisn, nama_kelompok) VALUES
 (1, '0081234561', 'Putra'),
 (1, '0081234563', 'Putra'),
 (1, '0071234565', 'Putra'),
 (1, '0081234562', 'Putri'),
 (1, '0071234564', 'Putri'),
 (2, '0081234561', ''),
 (2, '0071234565', ''),
 (2, '0061234566', '');
