-- Stand-in of the school's web API: the digital library's books and the school archive.
CREATE TABLE ebook (
  ebook_id INT AUTO_INCREMENT PRIMARY KEY,
  judul_buku VARCHAR(150) NOT NULL,
  nama_mapel VARCHAR(60) NOT NULL,
  target_kelas VARCHAR(10) NOT NULL,                 -- 'Semua' | '10' | '11' | '12'
  kategori VARCHAR(30) NOT NULL,
  cover_img VARCHAR(120) NOT NULL,                   -- file in uploads/ebooks/cover/
  file_pdf VARCHAR(120) NOT NULL,                    -- file in uploads/ebooks/pdf/
  uploaded_by_nip VARCHAR(30) NOT NULL,
  tgl_upload TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  jumlah_dilihat INT NOT NULL DEFAULT 0,
  jumlah_didownload INT NOT NULL DEFAULT 0
);
CREATE TABLE arsip (
  arsip_id INT AUTO_INCREMENT PRIMARY KEY,
  nama_arsip VARCHAR(150) NOT NULL,
  deskripsi VARCHAR(500) NOT NULL DEFAULT '',
  semester VARCHAR(40) NOT NULL DEFAULT '',
  visibilitas VARCHAR(10) NOT NULL DEFAULT 'privat',  -- 'publik' | 'privat'
  file_path VARCHAR(200) NOT NULL,                    -- store path, uploads/arsip/<file>
  user_id INT NOT NULL REFERENCES users(user_id),     -- the uploader
  tanggal TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

INSERT INTO ebook (judul_buku, nama_mapel, target_kelas, kategori, cover_img, file_pdf, uploaded_by_nip, tgl_upload,
                   jumlah_dilihat, jumlah_didownload) VALUES
 ('Matematika Kelas X', 'Matematika', '10', 'Buku Paket', 'cover_matematika.png', 'matematika_x.pdf',
  '198503142010012001', DATEADD('DAY', -20, CURRENT_TIMESTAMP), 12, 4),
 ('Modul Fisika Gerak Lurus', 'Fisika', '11', 'Modul', 'cover_fisika.png', 'modul_fisika.pdf',
  '199105052020121004', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 5, 1);

INSERT INTO arsip (nama_arsip, deskripsi, semester, visibilitas, file_path, user_id, tanggal) VALUES
 ('Kalender Pendidikan', 'Kalender akademik tahun berjalan', 'Ganjil 2026/2027', 'publik', 'uploads/arsip/kalender_pendidikan.pdf', 2,
  DATEADD('DAY', -30, CURRENT_TIMESTAMP)),
 ('Program Kerja Wali Kelas X-1', 'Program kerja wali kelas', 'Ganjil 2026/2027', 'privat', 'uploads/arsip/proker_wali_x1.pdf', 3,
  DATEADD('DAY', -10, CURRENT_TIMESTAMP)),
 ('Catatan Rapat Guru Fisika', 'Notulen internal', 'Ganjil 2026/2027', 'privat', 'uploads/arsip/rapat_fisika.pdf', 6,
  DATEADD('DAY', -5, CURRENT_TIMESTAMP));
