-- Stand-in of the school's web API: the principal's domain: who validated a lesson plan (RPM) and when, and more plans to review.
-- The lesson plans live in the teacher's tables rpm_guru and rpm_file (03-teacher.sql): the teacher uploads per subject and
-- class (UploadRPMGuru, api_rpm_guru.php); the principal reviews them per subject and grade (SupervisiRPMKepsek, api_rpm_kepsek.php).

ALTER TABLE rpm_guru ADD COLUMN IF NOT EXISTS nip_validator VARCHAR(30);
ALTER TABLE rpm_guru ADD COLUMN IF NOT EXISTS tanggal_validasi TIMESTAMP;

-- Siti: Matematika X-1 uploaded, waiting for review; Budi: Fisika XI-1 sent back for revision;
-- Dewi: Biologi XII-1 approved. Andi has uploaded nothing.
INSERT INTO rpm_guru (rpm_id, nip, mapel_id, kelas_id, tahun_id, status_validasi, tanggal_upload, file_analisis_minggu,
                      file_cp, file_atp, file_prota, file_promes, file_promes_genap, catatan_kepsek) VALUES
 (51, '198503142010012001', 1, 1, 2, 'Belum Diperiksa', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'rpm_51_minggu.pdf',
  'rpm_51_cp.pdf', 'rpm_51_atp.pdf', 'rpm_51_prota.pdf', 'rpm_51_promes.pdf', NULL, ''),
 (52, '198807222014031002', 4, 2, 2, 'Revisi', DATEADD('DAY', -5, CURRENT_TIMESTAMP), 'rpm_52_minggu.pdf',
  NULL, 'rpm_52_atp.pdf', 'rpm_52_prota.pdf', NULL, NULL, 'Capaian Pembelajaran belum diunggah.'),
 (53, '199002102019032003', 5, 3, 2, 'Disetujui', DATEADD('DAY', -9, CURRENT_TIMESTAMP), 'rpm_53_minggu.pdf',
  'rpm_53_cp.pdf', 'rpm_53_atp.pdf', 'rpm_53_prota.pdf', 'rpm_53_promes.pdf', 'rpm_53_promes_genap.pdf', 'Lengkap, disetujui.');

INSERT INTO rpm_file (id_file, rpm_id, file_path) VALUES
 (51, 51, 'rpm_51_modul_1.pdf'),
 (52, 51, 'rpm_51_modul_2.pdf'),
 (53, 53, 'rpm_53_modul_1.pdf');
