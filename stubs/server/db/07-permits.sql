-- Stand-in of the school's web API: the duty desk's exit permits and guest book (tables and rows, dated from CURRENT_DATE).
-- Daily exceptions (Sakit/Izin/Alpa) and early leaves are rows of the shared absensi_siswa table (00-schema.sql).

-- A student's permission to leave the school for a while: 'Di Luar' until the return is marked, then 'Kembali'.
CREATE TABLE izin_keluar (
  izin_id INT AUTO_INCREMENT PRIMARY KEY,
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  tanggal DATE NOT NULL,
  jam_keluar TIME NOT NULL,
  jam_kembali TIME,
  alasan VARCHAR(300) NOT NULL,
  nip_guru VARCHAR(30) NOT NULL REFERENCES guru(nip),   -- who gave the permit
  nip_penerima VARCHAR(30) REFERENCES guru(nip),         -- who marked the return
  status VARCHAR(10) NOT NULL DEFAULT 'Di Luar'          -- 'Di Luar' | 'Kembali'
);

-- The guest book, one table per kind of guest; the app names a visit by id_gabung = '<umum|khusus>-<id>'.
-- status 'Menunggu' (waiting) -> 'Bertemu' (meeting) -> 'Selesai' (gone); tahun_id is the school year of the visit.
CREATE TABLE tamu_umum (
  tamu_id INT AUTO_INCREMENT PRIMARY KEY,
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  tanggal DATE NOT NULL,
  jam_datang TIME NOT NULL,
  nama_lengkap VARCHAR(100) NOT NULL,
  asal VARCHAR(100) NOT NULL,
  bertemu_dengan VARCHAR(100) NOT NULL,
  keperluan VARCHAR(300) NOT NULL,
  status VARCHAR(10) NOT NULL DEFAULT 'Menunggu',
  jam_bertemu TIME,
  jam_selesai TIME
);

-- Official guests (agencies, inspectors, other schools).
CREATE TABLE tamu_khusus (
  tamu_id INT AUTO_INCREMENT PRIMARY KEY,
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  tanggal DATE NOT NULL,
  jam_datang TIME NOT NULL,
  nama_lengkap VARCHAR(100) NOT NULL,
  asal VARCHAR(100) NOT NULL,
  bertemu_dengan VARCHAR(100) NOT NULL,
  keperluan VARCHAR(300) NOT NULL,
  status VARCHAR(10) NOT NULL DEFAULT 'Menunggu',
  jam_bertemu TIME,
  jam_selesai TIME
);

INSERT INTO izin_keluar (nisn, tanggal, jam_keluar, jam_kembali, alasan, nip_guru, nip_penerima, status) VALUES
 ('0071234565', CURRENT_DATE, TIME '09:10:00', NULL, 'Fotokopi berkas lomba', '198807222014031002', NULL, 'Di Luar'),
 ('0061234566', CURRENT_DATE, TIME '08:05:00', TIME '08:40:00', 'Mengambil obat di puskesmas', '199002102019032003',
  '199002102019032003', 'Kembali'),
 ('0081234562', DATEADD('DAY', -1, CURRENT_DATE), TIME '10:00:00', TIME '10:30:00', 'Membeli alat praktikum',
  '198503142010012001', '198503142010012001', 'Kembali');

INSERT INTO tamu_umum (tahun_id, tanggal, jam_datang, nama_lengkap, asal, bertemu_dengan, keperluan, status, jam_bertemu, jam_selesai) VALUES
 (2, CURRENT_DATE, TIME '08:15:00', 'Abdul Rahman', 'Orang tua Ahmad Fauzi', 'Siti Rahmawati, S.Pd.', 'Konsultasi nilai', 'Menunggu', NULL, NULL),
 (2, CURRENT_DATE, TIME '07:45:00', 'La Ode Hamid', 'CV Sinar Jaya', 'Tata Usaha', 'Antar kertas ujian', 'Selesai', TIME '07:50:00', TIME '08:10:00'),
 (2, DATEADD('DAY', -1, CURRENT_DATE), TIME '10:20:00', 'Wa Ode Sari', 'Orang tua Nur Aisyah', 'Rina Marlina, S.Psi.', 'Konseling', 'Selesai', TIME '10:25:00', TIME '11:00:00'),
 (1, DATE '2026-03-10', TIME '09:00:00', 'Hasan Basri', 'Alumni 2020', 'Kepala Sekolah', 'Silaturahmi', 'Selesai', TIME '09:05:00', TIME '09:40:00');

INSERT INTO tamu_khusus (tahun_id, tanggal, jam_datang, nama_lengkap, asal, bertemu_dengan, keperluan, status, jam_bertemu, jam_selesai) VALUES
 (2, CURRENT_DATE, TIME '09:30:00', 'Dr. Muh. Yusuf', 'Dinas Pendidikan Provinsi', 'Drs. Hasanuddin, M.Pd.', 'Supervisi sekolah', 'Bertemu', TIME '09:35:00', NULL),
 (2, DATEADD('DAY', -2, CURRENT_DATE), TIME '11:00:00', 'Ir. Laode Rusli', 'Puskesmas Wabula', 'Rina Marlina, S.Psi.', 'Penyuluhan kesehatan', 'Selesai', TIME '11:05:00', TIME '12:00:00');
