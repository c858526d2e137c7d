-- The shared database and the app's user (MySqlDatabaseHelper's defaults); the app creates its tables.
CREATE DATABASE IF NOT EXISTS calculadorabar CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'calculadorabar'@'localhost' IDENTIFIED BY 'calculadorabar';
CREATE USER IF NOT EXISTS 'calculadorabar'@'127.0.0.1' IDENTIFIED BY 'calculadorabar';
GRANT ALL ON calculadorabar.* TO 'calculadorabar'@'localhost';
GRANT ALL ON calculadorabar.* TO 'calculadorabar'@'127.0.0.1';
