-- The school picker's database, built into the classpath as jdbc:derby:classpath:xcaexchange
-- (schema of user xca). Run by the build with Derby's ij; the drops make a rebuild start afresh.
DROP TABLE school;
DROP TABLE zip;

CREATE TABLE zip (city VARCHAR(20) NOT NULL, district VARCHAR(20) NOT NULL, zipcode VARCHAR(5) NOT NULL);
CREATE TABLE school (id VARCHAR(6) PRIMARY KEY, name VARCHAR(40) NOT NULL, city VARCHAR(20) NOT NULL,
    zip VARCHAR(5) NOT NULL, schooltype VARCHAR(10) NOT NULL);

INSERT INTO zip VALUES ('臺北市', '中正區', '100'), ('臺北市', '大安區', '106'),
    ('新北市', '板橋區', '220'), ('新北市', '三重區', '241');

INSERT INTO school VALUES ('100001', '甲乙國民小學', '臺北市', '100', '國小'),
    ('100002', '丙丁國民中學', '臺北市', '100', '國中'),
    ('100003', '市立中正高級中學', '臺北市', '100', '高中'),
    ('106001', '戊己國民小學', '臺北市', '106', '國小'),
    ('220001', '庚辛國民小學', '新北市', '220', '國小'),
    ('241001', '壬癸國民中學', '新北市', '241', '國中');
