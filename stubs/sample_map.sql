-- Sample map for the wotsdis engine stand-in (stubs/native/wotsdis.c): a small piece of South Florida.
-- Geo coordinates are spherical Mercator metres (x east, y north, R = 6378137), rounded to integers.
-- Build: sqlite3 florida.db < sample_map.sql
--
-- Cities (entities layers 500-510, indexed in rindex_city):
--   101 Miami            layer 500  lat 25.7743 lon -80.1937  geo -8927122,2971154
--   102 Miami Beach      layer 501  lat 25.7907 lon -80.1300  geo -8920031,2973181
--   103 Fort Lauderdale  layer 501  lat 26.1224 lon -80.1373  geo -8920843,3014249
-- Roads (layers 100-199; 190-199 pedestrian only, the car router skips them; points share exact vertices where they cross):
--    1 Interstate 95        layer 100  rindex_primary  (25.7600,-80.2005) (25.7743,-80.2005) (25.8500,-80.2050) (26.0000,-80.1700) (26.1190,-80.1700) (26.1500,-80.1700)
--    2 MacArthur Causeway   layer 105  rindex_primary  (25.7880,-80.1875) (25.7830,-80.1700) (25.7760,-80.1500) (25.7737,-80.1400)
--    3 Biscayne Boulevard   layer 110  rindex_primary  (25.7650,-80.1875) (25.7743,-80.1875) (25.7800,-80.1875) (25.7880,-80.1875) (25.7950,-80.1875)
--    4 Flagler Street       layer 130  rindex_secondary  (25.7743,-80.2080) (25.7743,-80.2005) (25.7743,-80.1967) (25.7743,-80.1918) (25.7743,-80.1875)
--    5 NE 2nd Avenue        layer 140  rindex_secondary  (25.7690,-80.1918) (25.7743,-80.1918) (25.7800,-80.1918) (25.7880,-80.1918)
--    6 NE 6th Street        layer 140  rindex_secondary  (25.7800,-80.1967) (25.7800,-80.1918) (25.7800,-80.1875)
--    7 Collins Avenue       layer 120  rindex_secondary  (25.7690,-80.1305) (25.7737,-80.1305) (25.7905,-80.1305) (25.8000,-80.1305)
--    8 5th Street           layer 130  rindex_secondary  (25.7737,-80.1400) (25.7737,-80.1330) (25.7737,-80.1305)
--    9 Washington Avenue    layer 140  rindex_secondary  (25.7737,-80.1330) (25.7905,-80.1330) (25.7950,-80.1330)
--   10 Lincoln Road         layer 190  rindex_secondary  (25.7905,-80.1420) (25.7905,-80.1330) (25.7905,-80.1305)
--   11 Las Olas Boulevard   layer 115  rindex_primary  (26.1190,-80.1700) (26.1190,-80.1430) (26.1190,-80.1050)
--   12 Andrews Avenue       layer 140  rindex_secondary  (26.1000,-80.1430) (26.1190,-80.1430) (26.1300,-80.1430)
-- Points of interest (layers 1000-10000; entities.category = class; data cat 1 = icon in assets/symbols):
--   201 Biscayne Blvd at Flagler St      layer 1005  bus_stop   icon bus_stop.p.12.png  lat 25.7745 lon -80.1877
--   202 Collins Ave at 5th St            layer 1005  bus_stop   icon bus_stop.p.12.png  lat 25.7739 lon -80.1307
--   203 Bayside Seafood Grill            layer 1010  restaurant icon restaurant.png     lat 25.7780 lon -80.1872
--   204 Flagler Street Cafe              layer 1010  cafe       icon cafe.png           lat 25.7741 lon -80.1930
--   205 Biscayne Bay Hotel               layer 1020  hotel      icon hotel.png          lat 25.7760 lon -80.1885
--   206 First Flagler Bank               layer 1030  bank       icon bank.png           lat 25.7746 lon -80.1942
--   207 Flagler Street ATM               layer 1030  atm        icon bank.png           lat 25.7741 lon -80.1960
--   208 Jackson Memorial Hospital        layer 1040  hospital   icon hospital.png       lat 25.7905 lon -80.2110
--   209 HistoryMiami Museum              layer 1015  museum     icon museum.png         lat 25.7747 lon -80.1967
--   210 Perez Art Museum Miami           layer 1015  museum     icon museum.png         lat 25.7859 lon -80.1863
--   211 Biscayne Fuel                    layer 1050  fuel       icon fuel.png           lat 25.7660 lon -80.1880
--   212 Ocean Drive Diner                layer 1010  restaurant icon restaurant.png     lat 25.7800 lon -80.1310
--   213 South Beach Inn                  layer 1020  hotel      icon hotel.png          lat 25.7760 lon -80.1320
--   214 Lincoln Road Pharmacy            layer 1040  pharmacy   icon hospital.png       lat 25.7903 lon -80.1380
--   215 Las Olas Cafe                    layer 1010  cafe       icon cafe.png           lat 26.1192 lon -80.1380
--   216 New River Marina Hotel           layer 1020  hotel      icon hotel.png          lat 26.1180 lon -80.1200
--   217 Museum of Discovery and Science  layer 1015  museum     icon museum.png         lat 26.1199 lon -80.1477
-- Surfaces (layers 10-99): 301 Bayfront Park (layer 20, category park).
-- Articles (wiki; ids 1.., html links "wd:Title", photos referenced as src="photo:<photos.name>"):
--    1 Miami                    lat 25.7743 lon -80.1937  geo -8927122,2971154  photos: miami_skyline.png, miami_flag.png
--    2 Olympia Theater          lat 25.7745 lon -80.1918  geo -8926910,2971179  photos: olympia.png
--    3 HistoryMiami Museum      lat 25.7747 lon -80.1967  geo -8927456,2971203  photos: -
--    4 Bayfront Park            lat 25.7753 lon -80.1863  geo -8926298,2971277  photos: bayfront_park.png
--    5 Bayside Marketplace      lat 25.7784 lon -80.1868  geo -8926354,2971661  photos: bayside.png
--    6 Freedom Tower            lat 25.7799 lon -80.1897  geo -8926677,2971846  photos: freedom_tower.png
--    7 Perez Art Museum Miami   lat 25.7859 lon -80.1863  geo -8926298,2972588  photos: -
--    8 Miami Beach              lat 25.7907 lon -80.1300  geo -8920031,2973181  photos: miami_beach.png
--    9 Lincoln Road             lat 25.7905 lon -80.1390  geo -8921033,2973157  photos: -
--   10 South Pointe Park        lat 25.7681 lon -80.1340  geo -8920476,2970387  photos: -
--   11 Fort Lauderdale          lat 26.1224 lon -80.1373  geo -8920843,3014249  photos: fort_lauderdale.png
--   12 Las Olas Boulevard       lat 26.1190 lon -80.1400  geo -8921144,3013827  photos: -
-- Heights: a 6 x 6 grid of spot heights (metres) from lat 25.70 to 26.20, lon -80.25 to -80.10.
-- Params: locale=en, centerPlaceX/Y = Miami centre.
--
-- Schema (tables the app SQL uses, plus the plain columns the engine stand-in reads):
--   entities(id, layer, minx, miny, maxx, maxy, category, points): points = "x y x y ..." geo ints;
--     category = class of a point of interest (roads count as "highway", cities as "place").
--   names(id, name); data(entid, nameid, cat): cat 0 the name, cat 1 the icon (assets/symbols/<icon>).
--   rindex_city / rindex_primary / rindex_secondary(id, minx, maxx, miny, maxy): entity boxes; road boxes
--     are grown by 200 units so a point within 200 units of a road meets its box.
--   wiki(id, title, lat, lon, text, html); photos(id, wikiid, name, width, height, data PNG);
--   heights(x, y, height in metres); param(name PRIMARY KEY, value).

CREATE TABLE param(name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE entities(id INTEGER PRIMARY KEY, layer INTEGER, minx INTEGER, miny INTEGER, maxx INTEGER, maxy INTEGER, category TEXT, points TEXT);
CREATE TABLE names(id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE data(entid INTEGER, nameid INTEGER, cat INTEGER);
CREATE INDEX data_entid ON data(entid);
CREATE TABLE rindex_city(id INTEGER PRIMARY KEY, minx INTEGER, maxx INTEGER, miny INTEGER, maxy INTEGER);
CREATE TABLE rindex_primary(id INTEGER PRIMARY KEY, minx INTEGER, maxx INTEGER, miny INTEGER, maxy INTEGER);
CREATE TABLE rindex_secondary(id INTEGER PRIMARY KEY, minx INTEGER, maxx INTEGER, miny INTEGER, maxy INTEGER);
CREATE TABLE wiki(id INTEGER PRIMARY KEY, title TEXT, lat REAL, lon REAL, text TEXT, html TEXT);
CREATE TABLE photos(id INTEGER PRIMARY KEY, wikiid INTEGER, name TEXT, width INTEGER, height INTEGER, data BLOB);
CREATE TABLE heights(x INTEGER, y INTEGER, height INTEGER);
BEGIN;
INSERT INTO param VALUES('locale','en');
INSERT INTO param VALUES('centerPlaceX','-8927122');
INSERT INTO param VALUES('centerPlaceY','2971154');
INSERT INTO entities VALUES(1,100,-8928380,2969386,-8924484,3017671,NULL,'-8927879 2969386 -8927879 2971154 -8928380 2980515 -8924484 2999081 -8924484 3013827 -8924484 3017671');
INSERT INTO names VALUES(1,'Interstate 95');
INSERT INTO data VALUES(1,1,0);
INSERT INTO rindex_primary VALUES(1,-8928580,-8924284,2969186,3017871);
INSERT INTO entities VALUES(2,105,-8926432,2971080,-8921144,2972847,NULL,'-8926432 2972847 -8924484 2972229 -8922257 2971364 -8921144 2971080');
INSERT INTO names VALUES(2,'MacArthur Causeway');
INSERT INTO data VALUES(2,2,0);
INSERT INTO rindex_primary VALUES(2,-8926632,-8920944,2970880,2973047);
INSERT INTO entities VALUES(3,110,-8926432,2970004,-8926432,2973713,NULL,'-8926432 2970004 -8926432 2971154 -8926432 2971858 -8926432 2972847 -8926432 2973713');
INSERT INTO names VALUES(3,'Biscayne Boulevard');
INSERT INTO data VALUES(3,3,0);
INSERT INTO rindex_primary VALUES(3,-8926632,-8926232,2969804,2973913);
INSERT INTO entities VALUES(4,130,-8928714,2971154,-8926432,2971154,NULL,'-8928714 2971154 -8927879 2971154 -8927456 2971154 -8926910 2971154 -8926432 2971154');
INSERT INTO names VALUES(4,'Flagler Street');
INSERT INTO data VALUES(4,4,0);
INSERT INTO rindex_secondary VALUES(4,-8928914,-8926232,2970954,2971354);
INSERT INTO entities VALUES(5,140,-8926910,2970499,-8926910,2972847,NULL,'-8926910 2970499 -8926910 2971154 -8926910 2971858 -8926910 2972847');
INSERT INTO names VALUES(5,'NE 2nd Avenue');
INSERT INTO data VALUES(5,5,0);
INSERT INTO rindex_secondary VALUES(5,-8927110,-8926710,2970299,2973047);
INSERT INTO entities VALUES(6,140,-8927456,2971858,-8926432,2971858,NULL,'-8927456 2971858 -8926910 2971858 -8926432 2971858');
INSERT INTO names VALUES(6,'NE 6th Street');
INSERT INTO data VALUES(6,6,0);
INSERT INTO rindex_secondary VALUES(6,-8927656,-8926232,2971658,2972058);
INSERT INTO entities VALUES(7,120,-8920086,2970499,-8920086,2974331,NULL,'-8920086 2970499 -8920086 2971080 -8920086 2973157 -8920086 2974331');
INSERT INTO names VALUES(7,'Collins Avenue');
INSERT INTO data VALUES(7,7,0);
INSERT INTO rindex_secondary VALUES(7,-8920286,-8919886,2970299,2974531);
INSERT INTO entities VALUES(8,130,-8921144,2971080,-8920086,2971080,NULL,'-8921144 2971080 -8920365 2971080 -8920086 2971080');
INSERT INTO names VALUES(8,'5th Street');
INSERT INTO data VALUES(8,8,0);
INSERT INTO rindex_secondary VALUES(8,-8921344,-8919886,2970880,2971280);
INSERT INTO entities VALUES(9,140,-8920365,2971080,-8920365,2973713,NULL,'-8920365 2971080 -8920365 2973157 -8920365 2973713');
INSERT INTO names VALUES(9,'Washington Avenue');
INSERT INTO data VALUES(9,9,0);
INSERT INTO rindex_secondary VALUES(9,-8920565,-8920165,2970880,2973913);
INSERT INTO entities VALUES(10,190,-8921367,2973157,-8920086,2973157,NULL,'-8921367 2973157 -8920365 2973157 -8920086 2973157');
INSERT INTO names VALUES(10,'Lincoln Road');
INSERT INTO data VALUES(10,10,0);
INSERT INTO rindex_secondary VALUES(10,-8921567,-8919886,2972957,2973357);
INSERT INTO entities VALUES(11,115,-8924484,3013827,-8917248,3013827,NULL,'-8924484 3013827 -8921478 3013827 -8917248 3013827');
INSERT INTO names VALUES(11,'Las Olas Boulevard');
INSERT INTO data VALUES(11,11,0);
INSERT INTO rindex_primary VALUES(11,-8924684,-8917048,3013627,3014027);
INSERT INTO entities VALUES(12,140,-8921478,3011472,-8921478,3015191,NULL,'-8921478 3011472 -8921478 3013827 -8921478 3015191');
INSERT INTO names VALUES(12,'Andrews Avenue');
INSERT INTO data VALUES(12,12,0);
INSERT INTO rindex_secondary VALUES(12,-8921678,-8921278,3011272,3015391);
INSERT INTO entities VALUES(101,500,-8931122,2967154,-8923122,2975154,NULL,'-8927122 2971154');
INSERT INTO names VALUES(13,'Miami');
INSERT INTO data VALUES(101,13,0);
INSERT INTO rindex_city VALUES(101,-8931122,-8923122,2967154,2975154);
INSERT INTO entities VALUES(102,501,-8923031,2970181,-8917031,2976181,NULL,'-8920031 2973181');
INSERT INTO names VALUES(14,'Miami Beach');
INSERT INTO data VALUES(102,14,0);
INSERT INTO rindex_city VALUES(102,-8923031,-8917031,2970181,2976181);
INSERT INTO entities VALUES(103,501,-8924843,3010249,-8916843,3018249,NULL,'-8920843 3014249');
INSERT INTO names VALUES(15,'Fort Lauderdale');
INSERT INTO data VALUES(103,15,0);
INSERT INTO rindex_city VALUES(103,-8924843,-8916843,3010249,3018249);
INSERT INTO entities VALUES(201,1005,-8926454,2971179,-8926454,2971179,'bus_stop','-8926454 2971179');
INSERT INTO names VALUES(16,'Biscayne Blvd at Flagler St');
INSERT INTO data VALUES(201,16,0);
INSERT INTO names VALUES(17,'bus_stop.p.12.png');
INSERT INTO data VALUES(201,17,1);
INSERT INTO entities VALUES(202,1005,-8920109,2971104,-8920109,2971104,'bus_stop','-8920109 2971104');
INSERT INTO names VALUES(18,'Collins Ave at 5th St');
INSERT INTO data VALUES(202,18,0);
INSERT INTO data VALUES(202,17,1);
INSERT INTO entities VALUES(203,1010,-8926398,2971611,-8926398,2971611,'restaurant','-8926398 2971611');
INSERT INTO names VALUES(19,'Bayside Seafood Grill');
INSERT INTO data VALUES(203,19,0);
INSERT INTO names VALUES(20,'restaurant.png');
INSERT INTO data VALUES(203,20,1);
INSERT INTO entities VALUES(204,1010,-8927044,2971129,-8927044,2971129,'cafe','-8927044 2971129');
INSERT INTO names VALUES(21,'Flagler Street Cafe');
INSERT INTO data VALUES(204,21,0);
INSERT INTO names VALUES(22,'cafe.png');
INSERT INTO data VALUES(204,22,1);
INSERT INTO entities VALUES(205,1020,-8926543,2971364,-8926543,2971364,'hotel','-8926543 2971364');
INSERT INTO names VALUES(23,'Biscayne Bay Hotel');
INSERT INTO data VALUES(205,23,0);
INSERT INTO names VALUES(24,'hotel.png');
INSERT INTO data VALUES(205,24,1);
INSERT INTO entities VALUES(206,1030,-8927178,2971191,-8927178,2971191,'bank','-8927178 2971191');
INSERT INTO names VALUES(25,'First Flagler Bank');
INSERT INTO data VALUES(206,25,0);
INSERT INTO names VALUES(26,'bank.png');
INSERT INTO data VALUES(206,26,1);
INSERT INTO entities VALUES(207,1030,-8927378,2971129,-8927378,2971129,'atm','-8927378 2971129');
INSERT INTO names VALUES(27,'Flagler Street ATM');
INSERT INTO data VALUES(207,27,0);
INSERT INTO data VALUES(207,26,1);
INSERT INTO entities VALUES(208,1040,-8929048,2973157,-8929048,2973157,'hospital','-8929048 2973157');
INSERT INTO names VALUES(28,'Jackson Memorial Hospital');
INSERT INTO data VALUES(208,28,0);
INSERT INTO names VALUES(29,'hospital.png');
INSERT INTO data VALUES(208,29,1);
INSERT INTO entities VALUES(209,1015,-8927456,2971203,-8927456,2971203,'museum','-8927456 2971203');
INSERT INTO names VALUES(30,'HistoryMiami Museum');
INSERT INTO data VALUES(209,30,0);
INSERT INTO names VALUES(31,'museum.png');
INSERT INTO data VALUES(209,31,1);
INSERT INTO entities VALUES(210,1015,-8926298,2972588,-8926298,2972588,'museum','-8926298 2972588');
INSERT INTO names VALUES(32,'Perez Art Museum Miami');
INSERT INTO data VALUES(210,32,0);
INSERT INTO data VALUES(210,31,1);
INSERT INTO entities VALUES(211,1050,-8926487,2970128,-8926487,2970128,'fuel','-8926487 2970128');
INSERT INTO names VALUES(33,'Biscayne Fuel');
INSERT INTO data VALUES(211,33,0);
INSERT INTO names VALUES(34,'fuel.png');
INSERT INTO data VALUES(211,34,1);
INSERT INTO entities VALUES(212,1010,-8920142,2971858,-8920142,2971858,'restaurant','-8920142 2971858');
INSERT INTO names VALUES(35,'Ocean Drive Diner');
INSERT INTO data VALUES(212,35,0);
INSERT INTO data VALUES(212,20,1);
INSERT INTO entities VALUES(213,1020,-8920253,2971364,-8920253,2971364,'hotel','-8920253 2971364');
INSERT INTO names VALUES(36,'South Beach Inn');
INSERT INTO data VALUES(213,36,0);
INSERT INTO data VALUES(213,24,1);
INSERT INTO entities VALUES(214,1040,-8920921,2973132,-8920921,2973132,'pharmacy','-8920921 2973132');
INSERT INTO names VALUES(37,'Lincoln Road Pharmacy');
INSERT INTO data VALUES(214,37,0);
INSERT INTO data VALUES(214,29,1);
INSERT INTO entities VALUES(215,1010,-8920921,3013852,-8920921,3013852,'cafe','-8920921 3013852');
INSERT INTO names VALUES(38,'Las Olas Cafe');
INSERT INTO data VALUES(215,38,0);
INSERT INTO data VALUES(215,22,1);
INSERT INTO entities VALUES(216,1020,-8918918,3013703,-8918918,3013703,'hotel','-8918918 3013703');
INSERT INTO names VALUES(39,'New River Marina Hotel');
INSERT INTO data VALUES(216,39,0);
INSERT INTO data VALUES(216,24,1);
INSERT INTO entities VALUES(217,1015,-8922001,3013939,-8922001,3013939,'museum','-8922001 3013939');
INSERT INTO names VALUES(40,'Museum of Discovery and Science');
INSERT INTO data VALUES(217,40,0);
INSERT INTO data VALUES(217,31,1);
INSERT INTO entities VALUES(301,20,-8926398,2971018,-8926153,2971549,'park','-8926398 2971018 -8926153 2971018 -8926153 2971549 -8926398 2971549');
INSERT INTO names VALUES(41,'Bayfront Park');
INSERT INTO data VALUES(301,41,0);
INSERT INTO wiki VALUES(1,'Miami',25.774300,-80.193700,'Miami is a coastal city in southeast Florida, on the shore of Biscayne Bay. Its downtown grew around Flagler Street and Biscayne Boulevard. The MacArthur Causeway links it to Miami Beach across the bay.','<p><b>Miami</b> is a coastal city in southeast Florida, on the shore of Biscayne Bay.</p><p><img src="photo:miami_skyline.png"/></p><p>Its downtown grew around Flagler Street and Biscayne Boulevard, with <a href="wd:Bayfront%20Park">Bayfront Park</a> by the water and the <a href="wd:Freedom%20Tower">Freedom Tower</a> to the north. The MacArthur Causeway links it to <a href="wd:Miami%20Beach">Miami Beach</a>.</p>');
INSERT INTO photos VALUES(1,1,'miami_skyline.png',16,12,X'89504E470D0A1A0A0000000D49484452000000100000000C0802000000E485AAD6000000224944415478DA63706BDA02471F3EFC82235CE20C835003318A90C507A38661100F00F430A0509F4EB3380000000049454E44AE426082');
INSERT INTO photos VALUES(2,1,'miami_flag.png',8,8,X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC000000114944415478DA63F8DFC38015310C2D0900D5C262C15A4427C50000000049454E44AE426082');
INSERT INTO wiki VALUES(2,'Olympia Theater',25.774500,-80.191800,'The Olympia Theater opened on Flagler Street in 1926. It was built as a movie palace with a ceiling of painted stars and clouds. It still hosts concerts and plays.','<p>The <b>Olympia Theater</b> opened on Flagler Street in 1926, a few steps from the centre of <a href="wd:Miami">Miami</a>.</p><p>It was built as a movie palace with a ceiling of painted stars and clouds. It still hosts concerts and plays.</p>');
INSERT INTO photos VALUES(3,2,'olympia.png',10,10,X'89504E470D0A1A0A0000000D494844520000000A0000000A0802000000025058EA000000204944415478DA639826A20147CF4E54C011448481A6D29842C84A692B4D91CB010C1F91C9CD5610D30000000049454E44AE426082');
INSERT INTO wiki VALUES(3,'HistoryMiami Museum',25.774700,-80.196700,'HistoryMiami Museum tells the story of South Florida and the Caribbean. It stands on Flagler Street west of the Olympia Theater.','<p><b>HistoryMiami Museum</b> tells the story of South Florida and the Caribbean.</p><p>It stands on Flagler Street, west of the <a href="wd:Olympia%20Theater">Olympia Theater</a>.</p>');
INSERT INTO wiki VALUES(4,'Bayfront Park',25.775300,-80.186300,'Bayfront Park is a waterfront park on Biscayne Bay in downtown Miami. It hosts festivals and concerts in its amphitheater. Bayside Marketplace lies just to the north.','<p><b>Bayfront Park</b> is a waterfront park on Biscayne Bay in downtown <a href="wd:Miami">Miami</a>.</p><p><img src="photo:bayfront_park.png"/></p><p>It hosts festivals and concerts. <a href="wd:Bayside%20Marketplace">Bayside Marketplace</a> lies just to the north.</p>');
INSERT INTO photos VALUES(4,4,'bayfront_park.png',12,8,X'89504E470D0A1A0A0000000D494844520000000C000000080802000000428689A60000001E4944415478DA63B05915004715273EC011B238039D15E1924016A7B32200B65FA321B8A6884A0000000049454E44AE426082');
INSERT INTO wiki VALUES(5,'Bayside Marketplace',25.778400,-80.186800,'Bayside Marketplace is an open air shopping centre on the bay. Boat tours leave from its marina. The Freedom Tower stands across Biscayne Boulevard.','<p><b>Bayside Marketplace</b> is an open air shopping centre on the bay, next to <a href="wd:Bayfront%20Park">Bayfront Park</a>.</p><p>Boat tours leave from its marina. The <a href="wd:Freedom%20Tower">Freedom Tower</a> stands across Biscayne Boulevard.</p>');
INSERT INTO photos VALUES(5,5,'bayside.png',8,8,X'89504E470D0A1A0A0000000D49484452000000080000000808020000004B6D29DC0000001C4944415478DA63F875C2068E34A24EC0110315259039C88AA82801000AEF69016729D30C0000000049454E44AE426082');
INSERT INTO wiki VALUES(6,'Freedom Tower',25.779900,-80.189700,'The Freedom Tower was finished in 1925 for a newspaper. It later welcomed Cuban refugees and is now a museum and a national landmark.','<p>The <b>Freedom Tower</b> was finished in 1925 for a newspaper.</p><p>It later welcomed Cuban refugees and is now a museum. The <a href="wd:Perez%20Art%20Museum%20Miami">Perez Art Museum Miami</a> is a short walk north.</p>');
INSERT INTO photos VALUES(6,6,'freedom_tower.png',8,12,X'89504E470D0A1A0A0000000D49484452000000080000000C0802000000D0FC6BCA0000001F4944415478DA637876670B1CED8BB28123062A4A207390155153820EFE00002731B5E13B27EE4E0000000049454E44AE426082');
INSERT INTO wiki VALUES(7,'Perez Art Museum Miami',25.785900,-80.186300,'Perez Art Museum Miami shows modern and contemporary art. Its building has hanging gardens facing Biscayne Bay.','<p><b>Perez Art Museum Miami</b> shows modern and contemporary art.</p><p>Its building has hanging gardens facing the bay, north of <a href="wd:Bayfront%20Park">Bayfront Park</a>.</p>');
INSERT INTO wiki VALUES(8,'Miami Beach',25.790700,-80.130000,'Miami Beach is an island city between Biscayne Bay and the Atlantic Ocean. It is known for its beaches and its Art Deco district.','<p><b>Miami Beach</b> is an island city between Biscayne Bay and the Atlantic Ocean, east of <a href="wd:Miami">Miami</a>.</p><p><img src="photo:miami_beach.png"/></p><p>Walk along <a href="wd:Lincoln%20Road">Lincoln Road</a> or rest in <a href="wd:South%20Pointe%20Park">South Pointe Park</a>.</p>');
INSERT INTO photos VALUES(7,8,'miami_beach.png',16,8,X'89504E470D0A1A0A0000000D49484452000000100000000808020000007F14E8C00000001F4944415478DA63F8F56C151CD92CB80347B8C41906A1066214218B0F420D009BB81090B290E4DC0000000049454E44AE426082');
INSERT INTO wiki VALUES(9,'Lincoln Road',25.790500,-80.139000,'Lincoln Road is a pedestrian street of shops and cafes in Miami Beach. Cars are kept out between Alton Road and Washington Avenue.','<p><b>Lincoln Road</b> is a pedestrian street of shops and cafes in <a href="wd:Miami%20Beach">Miami Beach</a>.</p>');
INSERT INTO wiki VALUES(10,'South Pointe Park',25.768100,-80.134000,'South Pointe Park sits at the southern tip of Miami Beach. From its pier you can watch ships enter the port.','<p><b>South Pointe Park</b> sits at the southern tip of <a href="wd:Miami%20Beach">Miami Beach</a>.</p><p>From its pier you can watch ships enter the port.</p>');
INSERT INTO wiki VALUES(11,'Fort Lauderdale',26.122400,-80.137300,'Fort Lauderdale is a city north of Miami, crossed by canals. Its main street, Las Olas Boulevard, runs from downtown to the beach.','<p><b>Fort Lauderdale</b> is a city north of <a href="wd:Miami">Miami</a>, crossed by canals.</p><p><img src="photo:fort_lauderdale.png"/></p><p>Its main street is <a href="wd:Las%20Olas%20Boulevard">Las Olas Boulevard</a>.</p>');
INSERT INTO photos VALUES(8,11,'fort_lauderdale.png',12,12,X'89504E470D0A1A0A0000000D494844520000000C0000000C0802000000D917CBB00000001F4944415478DA636098B60A8E7E21016471063A2BC22581224E674583309C002C331F9051E964B60000000049454E44AE426082');
INSERT INTO wiki VALUES(12,'Las Olas Boulevard',26.119000,-80.140000,'Las Olas Boulevard is the main shopping street of Fort Lauderdale. It runs east from downtown to the beach.','<p><b>Las Olas Boulevard</b> is the main shopping street of <a href="wd:Fort%20Lauderdale">Fort Lauderdale</a>.</p>');
INSERT INTO heights VALUES(-8933389,2961972,1);
INSERT INTO heights VALUES(-8930050,2961972,4);
INSERT INTO heights VALUES(-8926710,2961972,7);
INSERT INTO heights VALUES(-8923370,2961972,3);
INSERT INTO heights VALUES(-8920031,2961972,6);
INSERT INTO heights VALUES(-8916691,2961972,2);
INSERT INTO heights VALUES(-8933389,2974331,3);
INSERT INTO heights VALUES(-8930050,2974331,7);
INSERT INTO heights VALUES(-8926710,2974331,4);
INSERT INTO heights VALUES(-8923370,2974331,1);
INSERT INTO heights VALUES(-8920031,2974331,1);
INSERT INTO heights VALUES(-8916691,2974331,5);
INSERT INTO heights VALUES(-8933389,2986701,5);
INSERT INTO heights VALUES(-8930050,2986701,3);
INSERT INTO heights VALUES(-8926710,2986701,4);
INSERT INTO heights VALUES(-8923370,2986701,2);
INSERT INTO heights VALUES(-8920031,2986701,3);
INSERT INTO heights VALUES(-8916691,2986701,1);
INSERT INTO heights VALUES(-8933389,2999081,7);
INSERT INTO heights VALUES(-8930050,2999081,6);
INSERT INTO heights VALUES(-8926710,2999081,1);
INSERT INTO heights VALUES(-8923370,2999081,3);
INSERT INTO heights VALUES(-8920031,2999081,5);
INSERT INTO heights VALUES(-8916691,2999081,4);
INSERT INTO heights VALUES(-8933389,3011472,2);
INSERT INTO heights VALUES(-8930050,3011472,5);
INSERT INTO heights VALUES(-8926710,3011472,1);
INSERT INTO heights VALUES(-8923370,3011472,4);
INSERT INTO heights VALUES(-8920031,3011472,7);
INSERT INTO heights VALUES(-8916691,3011472,3);
INSERT INTO heights VALUES(-8933389,3023873,4);
INSERT INTO heights VALUES(-8930050,3023873,1);
INSERT INTO heights VALUES(-8926710,3023873,5);
INSERT INTO heights VALUES(-8923370,3023873,2);
INSERT INTO heights VALUES(-8920031,3023873,2);
INSERT INTO heights VALUES(-8916691,3023873,6);
COMMIT;
