-- Stand-in of the school's web API: the teacher's lesson plans (RPM) with their files, and seed rows for the teacher's screens.

-- One lesson plan per teacher, subject, class and school year. status_validasi 'Belum Diperiksa' | 'Revisi' | 'Disetujui'
-- (the principal sets Revisi or Disetujui and catatan_kepsek). The six file_* columns hold file names under the store's
-- assets/file_rpm/ (NULL when missing; the principal may delete one in a revision).
CREATE TABLE rpm_guru (
  rpm_id INT AUTO_INCREMENT PRIMARY KEY,
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  mapel_id INT NOT NULL REFERENCES mapel(mapel_id),
  kelas_id INT NOT NULL REFERENCES kelas(kelas_id),
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  status_validasi VARCHAR(20) NOT NULL DEFAULT 'Belum Diperiksa',
  tanggal_upload TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  file_analisis_minggu VARCHAR(200),
  file_cp VARCHAR(200),
  file_atp VARCHAR(200),
  file_prota VARCHAR(200),
  file_promes VARCHAR(200),
  file_promes_genap VARCHAR(200),
  catatan_kepsek VARCHAR(1000) NOT NULL DEFAULT '',
  UNIQUE (nip, mapel_id, kelas_id, tahun_id)
);

-- Extra RPM documents of a lesson plan ("Dokumen RPM n"); file_path is a file name under assets/file_rpm/.
CREATE TABLE rpm_file (
  id_file INT AUTO_INCREMENT PRIMARY KEY,
  rpm_id INT NOT NULL REFERENCES rpm_guru(rpm_id),
  file_path VARCHAR(200) NOT NULL,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Siti's Matematika plan for XI-1 came back for revision: the principal deleted the ATP (and the other slots are missing).
-- Its files are in stubs/server/files/assets/file_rpm/.
INSERT INTO rpm_guru (rpm_id, nip, mapel_id, kelas_id, tahun_id, status_validasi, tanggal_upload, file_analisis_minggu, file_cp,
                      catatan_kepsek) VALUES
 (1, '198503142010012001', 1, 2, 2, 'Revisi', DATEADD('DAY', -3, CURRENT_TIMESTAMP), 'seed_analisis_minggu_xi1.pdf',
  'seed_cp_xi1.pdf', 'ATP belum sesuai dengan CP. Unggah ulang ATP, Prota dan Promes.');
INSERT INTO rpm_file (id_file, rpm_id, file_path) VALUES (1, 1, 'seed_rpm_xi1_1.pdf');
ALTER TABLE rpm_guru ALTER COLUMN rpm_id RESTART WITH 100;
ALTER TABLE rpm_file ALTER COLUMN id_file RESTART WITH 100;

-- Journals of last week, so the history, the report and the detail have filled rows: Siti's Monday lesson in X-1
-- (jadwal 1, Senin) and Tuesday in XI-1 (jadwal 4, Selasa) of the week before this one.
INSERT INTO jurnal (jadwal_id, nip, tanggal, jam_input, status_absensi, materi, catatan, lokasi) VALUES
 (1, '198503142010012001', DATEADD('DAY', -7, DATEADD('DAY', 1 - ISO_DAY_OF_WEEK(CURRENT_DATE), CURRENT_DATE)), TIME '08:55:00',
  'Hadir', 'Persamaan kuadrat', 'Siswa aktif', '-5.614058, 122.852979'),
 (4, '198503142010012001', DATEADD('DAY', -6, DATEADD('DAY', 1 - ISO_DAY_OF_WEEK(CURRENT_DATE), CURRENT_DATE)), TIME '09:01:00',
  'Hadir', 'Fungsi komposisi', '', '-5.614058, 122.852979');
