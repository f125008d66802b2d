CREATE TABLE course (
    _id INTEGER PRIMARY KEY,
    name TEXT,
    city TEXT,
    state TEXT,
    latitude REAL,
    longitude REAL,
    facility_id INTEGER,
    courseVersionId INTEGER DEFAULT -1,
    courseDefId INTEGER DEFAULT -1,
    hasHoleImage INTEGER DEFAULT 0,
    isMapped INTEGER DEFAULT 0,
    isMemberMapped INTEGER DEFAULT 0,
    isProfessionallyMapped INTEGER DEFAULT 0,
    holes INTEGER,
    rating REAL,
    total_score INTEGER DEFAULT 0,
    search_sort_index INTEGER DEFAULT 0,
    nearby_sort_index INTEGER DEFAULT 0,
    favorite_sort_index INTEGER DEFAULT 0,
    sync_state INTEGER DEFAULT 0,
    description TEXT,
    phone TEXT,
    address1 TEXT,
    zip TEXT,
    is_mapped INTEGER,
    weekday_fee TEXT,
    weekend_fee TEXT,
    nine_hole_discount TEXT,
    season_startFrom TEXT,
    season_end TEXT,
    pro_shop TEXT,
    pro_shop_hours TEXT,
    superintendent TEXT,
    general_manager TEXT,
    head_golf_pro TEXT,
    dress_code TEXT,
    reservations TEXT,
    shortgame_practice TEXT,
    driving_range TEXT,
    year_built TEXT,
    architect TEXT,
    signature_hole TEXT
);

CREATE TABLE course_tee (
    _id INTEGER PRIMARY KEY,
    course_id INTEGER NOT NULL,
    name TEXT,
    gender TEXT,
    rating REAL,
    slope INTEGER,
    par INTEGER,
    yardage INTEGER,
    weight INTEGER DEFAULT 0
);

CREATE TABLE golfer (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    user_id INTEGER,
    email TEXT
);

CREATE TABLE stat_type (
    _id INTEGER PRIMARY KEY,
    name TEXT,
    description TEXT,
    formula TEXT,
    ignore_formula TEXT,
    tracked_formula TEXT,
    weight INTEGER DEFAULT 0,
    decimals INTEGER DEFAULT 0,
    default_hole_value TEXT,
    category TEXT,
    input_type INTEGER,
    total_method TEXT,
    total_value TEXT,
    detail_total_type INTEGER DEFAULT 0,
    detail_show INTEGER DEFAULT 0,
    last_modified INTEGER,
    tab_min INTEGER,
    val_min REAL,
    val_max REAL,
    calc_total INTEGER DEFAULT 0,
    calc_hbh INTEGER DEFAULT 0,
    calc_stroke INTEGER DEFAULT 0,
    locked INTEGER DEFAULT 0,
    addict_only INTEGER DEFAULT 0,
    store_total INTEGER DEFAULT 0,
    store_hbh INTEGER DEFAULT 0,
    store_stroke INTEGER DEFAULT 0,
    store_options INTEGER DEFAULT 0,
    user_account_level_allows_tracking INTEGER DEFAULT 0
);

CREATE TABLE stat_option (
    _id INTEGER PRIMARY KEY,
    stat_type_id INTEGER NOT NULL,
    value TEXT,
    weight INTEGER DEFAULT 0,
    name TEXT,
    detail_display TEXT,
    last_modified INTEGER
);

CREATE TABLE settings (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    stat_type_id INTEGER NOT NULL,
    user_id INTEGER,
    track_mobile INTEGER DEFAULT 0,
    track_pc INTEGER DEFAULT 0,
    show_details INTEGER DEFAULT 0,
    show_mygame INTEGER DEFAULT 0
);

CREATE TABLE score (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id INTEGER DEFAULT 0,
    course_id INTEGER,
    tee_id INTEGER,
    user_id INTEGER,
    enter_user_id INTEGER,
    play_date INTEGER,
    nine_hole INTEGER DEFAULT 0,
    back INTEGER DEFAULT 0,
    start_hole INTEGER DEFAULT 1,
    score_type INTEGER DEFAULT 0,
    notify_off INTEGER DEFAULT 0,
    is_complete INTEGER DEFAULT 0,
    manual_entry INTEGER DEFAULT 0,
    note TEXT,
    detail_level INTEGER,
    nine_grouping INTEGER,
    rating REAL,
    slope INTEGER,
    differential REAL,
    esc_max INTEGER,
    hcp_before REAL,
    hcp_after REAL,
    total_score INTEGER,
    total_score_esc INTEGER,
    total_net_score INTEGER,
    total_par INTEGER,
    sync_state INTEGER DEFAULT 1,
    last_modified INTEGER DEFAULT (strftime('%s', 'now'))
);

CREATE TABLE score_detail (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    score_id INTEGER NOT NULL,
    hole_index INTEGER NOT NULL,
    golfer_id INTEGER NOT NULL,
    stat_type_id INTEGER NOT NULL,
    value TEXT,
    note TEXT,
    manual_entry INTEGER DEFAULT 0,
    UNIQUE (score_id, hole_index, golfer_id, stat_type_id)
);

CREATE TABLE score_summary (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    score_id INTEGER NOT NULL,
    stat_type_id INTEGER,
    value TEXT
);

CREATE TABLE score_hole (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    score_id INTEGER NOT NULL,
    hole_index INTEGER NOT NULL,
    men_par INTEGER,
    women_par INTEGER,
    men_handicap INTEGER,
    women_handicap INTEGER,
    distance INTEGER,
    UNIQUE (score_id, hole_index)
);

CREATE TABLE score_stat (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    score_id INTEGER NOT NULL,
    stat_type_id INTEGER NOT NULL,
    tracked REAL DEFAULT 0,
    total REAL DEFAULT 0,
    UNIQUE (score_id, stat_type_id)
);

CREATE TABLE score_stat_averages (
    _id INTEGER PRIMARY KEY,
    score_par_3 REAL,
    score_par_4 REAL,
    score_par_5 REAL,
    putts REAL,
    gir_par_3 REAL,
    gir_par_4 REAL,
    gir_par_5 REAL
);

CREATE TABLE shot_tracking_round (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    course_version_id INTEGER,
    customer_id INTEGER,
    golfer_id INTEGER,
    score_card_id INTEGER,
    score_id INTEGER
);

CREATE TABLE shot_tracking_shots (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    shot_tracking_round_id INTEGER NOT NULL,
    hole_number INTEGER,
    shot_number INTEGER,
    club_type INTEGER,
    club_type_code INTEGER,
    shot_type INTEGER,
    shot_time INTEGER,
    rfid TEXT,
    end_rfid TEXT,
    autoId INTEGER,
    latitude REAL,
    longitude REAL,
    target_latitude REAL,
    target_longitude REAL,
    target_typeid INTEGER
);

CREATE TABLE clubs (
    _id INTEGER PRIMARY KEY,
    type INTEGER NOT NULL UNIQUE,
    name TEXT,
    long_name TEXT,
    class TEXT,
    number TEXT,
    distance INTEGER,
    sort_order INTEGER DEFAULT 0
);

CREATE TABLE user_clubs (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    club_type INTEGER NOT NULL,
    name TEXT,
    tag TEXT,
    range INTEGER
);
