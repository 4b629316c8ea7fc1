-- Seed data the pages need: the DIS subsystem, the dictionary types the pages read,
-- one institution with its path, one department and one user with institution authority.
-- Loaded by db/mariadb.sh after schema.sql; INSERT IGNORE keeps a second run harmless.

INSERT IGNORE INTO jes_dual (DUMMY) SELECT 'X' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM jes_dual);

INSERT IGNORE INTO jes_ss_config (SS_ID, ITEM_ID, ITEM_VALUE) VALUES
	('DIS', 'DIS_TABLE_PREFIX', 'T_');

INSERT IGNORE INTO jes_inst (INST_ID, INST_NAME, INST_SMP_NAME, PARENT_INST_ID) VALUES
	('100', '总行', '总行', NULL);
INSERT IGNORE INTO jes_inst_path (INST_ID, INST_PATH) VALUES ('100', '/100/');
INSERT IGNORE INTO jes_department (DEPART_ID, DEPART_NAME) VALUES ('D01', '业务部');
INSERT IGNORE INTO jes_user (USER_ID, USER_CNAME, INST_ID, DEPART_ID, TEL, MOBILE) VALUES
	('admin', '管理员', '100', 'D01', '', '');
INSERT IGNORE INTO jes_inst_authority (USER_ID, SS_ID, INST_ID) VALUES ('admin', 'DIS', '100');

INSERT IGNORE INTO jes_dictionary (DICT_TYPE, DICT_KEY, DICT_VALUE, V1, V2) VALUES
	('DIS_INPUTTYPE', 'textfield', '文本框', NULL, NULL),
	('DIS_INPUTTYPE', 'combo', '下拉框', NULL, NULL),
	('DIS_INPUTTYPE', 'datefield', '日期', NULL, NULL),
	('DIS_INPUTTYPE', 'numberfield', '数字', NULL, NULL),
	('DIS_INPUTTYPE', 'textarea', '多行文本', NULL, NULL),
	('DIS_INITVALUE', 'bankId', '机构号', NULL, NULL),
	('DIS_INITVALUE', 'dataDate', '数据日期', NULL, NULL),
	('DIS_INITVALUE', 'userId', '用户号', NULL, NULL),
	('DIS_INITVALUE', 'today', '当天', NULL, NULL),
	('DIS_VALIDATION', 'number', '数字', 'regex', '^[0-9]*$'),
	('DIS_QUERY_REQUIRED', 'Y', '必填', NULL, NULL),
	('DIS_QUERY_REQUIRED', 'N', '非必填', NULL, NULL),
	('DIS_VALUE_TYPE', 'S', '字符', NULL, NULL),
	('DIS_VALUE_TYPE', 'M', '金额', NULL, NULL),
	('DIS_VALUE_TYPE', 'N', '整数', NULL, NULL),
	('DIS_VALUE_TYPE', 'D', '小数', NULL, NULL),
	('DIS_VERIFY_STATUS', 'PASS', '通过', NULL, NULL),
	('DIS_VERIFY_STATUS', 'NOPASS', '不通过', NULL, NULL),
	('DIS_OPERATE_FLAG', 'A', '新增', NULL, NULL),
	('DIS_OPERATE_FLAG', 'E', '修改', NULL, NULL),
	('DIS_OPERATE_FLAG', 'D', '删除', NULL, NULL),
	('DIS_DATA_FROM', 'ETL', '抽取', NULL, NULL),
	('DIS_DATA_FROM', 'USER', '补录', NULL, NULL),
	('DIS_EDIT_LOCK', 'Y', '锁定', NULL, NULL),
	('DIS_EDIT_LOCK', 'N', '未锁定', NULL, NULL),
	('DIS_WARN_STATUS', 'PASS', '通过', NULL, NULL),
	('DIS_WARN_STATUS', 'NOPASS', '不通过', NULL, NULL),
	('DIS_VERIFY_TYPE', 'INNER', '表内', NULL, NULL),
	('DIS_VERIFY_TYPE', 'OUTER', '表间', NULL, NULL),
	('DIS_RULE_TYPE', 'ERROR', '错误', NULL, NULL),
	('DIS_RULE_TYPE', 'WARN', '警告', NULL, NULL);

-- Rule catalogue: V4 is a MariaDB predicate that picks the rows breaking the rule (V1 type, V2 JS flag,
-- V3 has parameters, V6 in use).
INSERT IGNORE INTO jes_dev_info (SS_ID, INFO_TYPE, INFO_KEY, INFO_VALUE, V1, V2, V3, V4, V6) VALUES
	('DIS', 'RULE_DEFINE', 'NOTNULL', '非空', 'INNER', 'N', 'N', '(${COL_ID} IS NULL OR TRIM(${COL_ID}) = '''') AND ${FILTER_SQL}', 'Y'),
	('DIS', 'RULE_DEFINE', 'NONNEG', '非负', 'INNER', 'N', 'N', '${COL_ID} < 0 AND ${FILTER_SQL}', 'Y'),
	('DIS', 'RULE_DEFINE', 'MAXLEN', '长度不超过参数1', 'INNER', 'N', 'Y', 'CHAR_LENGTH(${COL_ID}) > ${PARA1} AND ${FILTER_SQL}', 'Y'),
	('DIS', 'RULE_DEFINE', 'DATEFMT', '日期格式yyyy-MM-dd', 'INNER', 'N', 'N', '${COL_ID} NOT REGEXP ''^[0-9]{4}-[0-9]{2}-[0-9]{2}$'' AND ${FILTER_SQL}', 'Y'),
	('DIS', 'RULE_DEFINE', 'INDICT', '取值在字典参数1中', 'INNER', 'N', 'Y', '${COL_ID} NOT IN (SELECT DICT_KEY FROM jes_dictionary WHERE DICT_TYPE = ''${PARA1}'') AND ${FILTER_SQL}', 'Y');
