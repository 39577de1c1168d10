-- Stand-in of the school's web API: the principal's domain: the teachers' lesson-plan (RPM) uploads and their validation.
-- The teacher uploads per subject and class (UploadRPMGuru, api_rpm_guru.php); the principal reviews them per subject and
-- grade (SupervisiRPMKepsek, api_rpm_kepsek.php). File columns hold file names under the store's assets/file_rpm/.

-- One lesson-plan record of a teacher for a subject and class.
-- status_validasi 'Belum Diperiksa' (after an upload) | 'Revisi' | 'Disetujui'; catatan_kepsek is the principal's note.
CREATE TABLE rpm_guru (
  rpm_id INT AUTO_INCREMENT PRIMARY KEY,
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  mapel_id INT NOT NULL REFERENCES mapel(mapel_id),
  kelas_id INT NOT NULL REFERENCES kelas(kelas_id),
  tahun_id INT REFERENCES tahun_ajaran(tahun_id),
  status_validasi VARCHAR(20) NOT NULL DEFAULT 'Belum Diperiksa',
  tanggal_upload TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  file_analisis_minggu VARCHAR(200),
  file_cp VARCHAR(200),
  file_atp VARCHAR(200),
  file_prota VARCHAR(200),
  file_promes VARCHAR(200),
  file_promes_genap VARCHAR(200),
  catatan_kepsek VARCHAR(1000) NOT NULL DEFAULT '',
  nip_validator VARCHAR(30),
  tanggal_validasi TIMESTAMP,
  UNIQUE (nip, mapel_id, kelas_id)
);

-- The extra "RPM" files of a record (any number), file_path a file name under assets/file_rpm/.
CREATE TABLE rpm_multi_file (
  id_file INT AUTO_INCREMENT PRIMARY KEY,
  rpm_id INT NOT NULL REFERENCES rpm_guru(rpm_id),
  file_path VARCHAR(200) NOT NULL,
  uploaded_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Siti: Matematika X-1 uploaded, waiting for review; Budi: Fisika XI-1 sent back for revision;
-- Dewi: Biologi XII-1 approved. Andi has uploaded nothing.
INSERT INTO rpm_guru (rpm_id, nip, mapel_id, kelas_id, tahun_id, status_validasi, tanggal_upload, file_analisis_minggu,
                      file_cp, file_atp, file_prota, file_promes, file_promes_genap, catatan_kepsek) VALUES
 (1, '198503142010012001', 1, 1, 2, 'Belum Diperiksa', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'rpm_1_minggu.pdf',
  'rpm_1_cp.pdf', 'rpm_1_atp.pdf', 'rpm_1_prota.pdf', 'rpm_1_promes.pdf', NULL, ''),
 (2, '198807222014031002', 4, 2, 2, 'Revisi', DATEADD('DAY', -5, CURRENT_TIMESTAMP), 'rpm_2_minggu.pdf',
  NULL, 'rpm_2_atp.pdf', 'rpm_2_prota.pdf', NULL, NULL, 'Capaian Pembelajaran belum diunggah.'),
 (3, '199002102019032003', 5, 3, 2, 'Disetujui', DATEADD('DAY', -9, CURRENT_TIMESTAMP), 'rpm_3_minggu.pdf',
  'rpm_3_cp.pdf', 'rpm_3_atp.pdf', 'rpm_3_prota.pdf', 'rpm_3_promes.pdf', 'rpm_3_promes_genap.pdf', 'Lengkap, disetujui.');

INSERT INTO rpm_multi_file (id_file, rpm_id, file_path) VALUES
 (1, 1, 'rpm_1_modul_1.pdf'),
 (2, 1, 'rpm_1_modul_2.pdf'),
 (3, 3, 'rpm_3_modul_1.pdf');

ALTER TABLE rpm_guru ALTER COLUMN rpm_id RESTART WITH 100;
ALTER TABLE rpm_multi_file ALTER COLUMN id_file RESTART WITH 100;
