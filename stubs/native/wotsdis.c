/*
 * wotsdis.c - plain stand-in for libwotsdis, the native map engine of the Florida travel guide
 * (package net.velnerel.wotsdis). The real engine, a map renderer, router and search engine, is
 * not rebuilt. This file answers every native method of NativeMapView and WikiItem in plain C
 * over libsqlite3. Every answer is computed from the opened map files and the arguments.
 *
 * What it does:
 *  - Maps: open(path) appends SQLite files in order; that order is iddb. A file that does not
 *    open still takes its slot, so iddb stays in step with the Java list. When another
 *    NativeMapView instance calls open(), the earlier maps are closed first (one map view).
 *  - Coordinates: geo = spherical Mercator metres (R = 6378137) as int, x east, y north.
 *    latlon2geo(geo2latlon(x, y)) == (x, y). 2D view: zoom = pixels per geo unit, the centre of
 *    the view at (w/2, h/2), screen y down; conv/inv are inverses, each rounding to int:
 *    conv(inv(p)) == p when zoom <= 1 and inv(conv(g)) == g when zoom >= 1.
 *  - entities(): no renderer. It returns the entities whose box meets the view, projected to
 *    screen pixels: layers 10-99 surfaces (type 4), 100-199 roads (type 3), 500-510 cities
 *    (type 2), 1000-10000 points of interest (type 1; 1005 bus stops only with the bus flag).
 *    Colour and width come from the layers file readLayers() read. contours()/pixels() are null.
 *  - 3D: set3D places a camera at (x, y), height h, looking along the heading and down at the
 *    view centre; conv3D/getCoordsAndSize/entities3D/clipLine3D/clipSurface3D project with it.
 *  - Search: find (near a position), search (whole maps), getItem, getname, categories,
 *    findPlaces, entity, getentities, query (any SQL, also insert or replace). find and search
 *    with a null or empty category return points of interest only, neither places nor roads.
 *  - Routing: Dijkstra over the road polylines (layers 100-199; 190-199 are pedestrian only),
 *    vertices with equal coordinates join roads. Start and end snap to the nearest road segment
 *    within SNAP_MAX geo units, else routingStart returns 1 (no start) or 2 (no end).
 *  - Heights: getHeightAtPixel() is the inverse-distance weighted height of the spot heights
 *    around the view centre; getNumHeights() counts the spot heights of all maps.
 *  - WikiItem: articles and their photos; ids are (iddb << 32) | id.
 *
 * Tables and plain columns it adds beyond the ones the Java SQL fixes:
 *  - entities.points TEXT: the geometry, "x y x y ..." geo ints (one pair for a point);
 *    entities.category TEXT: the class of a point of interest ("restaurant", "bank", ...).
 *    Roads are category "highway", cities "place" by their layer.
 *  - wiki(id, title, lat, lon, text, html): html links to other articles as href="wd:Title",
 *    and shows photos as src="photo:<photos.name>", which wikiHtml rewrites to the link prefix
 *    plus wikiPhotoLink().
 *  - photos(id, wikiid, name, width, height, data BLOB).
 *  - heights(x, y, height): spot heights in metres at geo points.
 *
 * Layers file (readLayers): text lines "layer_from layer_to 0xBBGGRR width"; '#' starts a
 * comment. The first line whose range holds a layer gives its colour and width (pixels).
 */
#define _GNU_SOURCE /* M_PI, strdup, strndup */
#include <jni.h>
#include <sqlite3.h>
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define E(f, ...) (*env)->f(env, __VA_ARGS__)
#define PKG "net/velnerel/wotsdis/"
#define FN(name) JNICALL Java_net_velnerel_wotsdis_NativeMapView_##name
#define WFN(name) JNICALL Java_net_velnerel_wotsdis_WikiItem_##name
#define RE 6378137.0
#define MAXLAT 85.0511287798
#define MAXDB 32
#define NEAR3D 1.0
#define SNAP_MAX 3000.0
#define ROUTE_MARGIN 50000
#define MAXENTS 20000

/* ---------------------------------------------------------------- state (one map view) */
static sqlite3 *g_db[MAXDB];
static int g_ndb;
static jweak g_owner;
static int g_cx, g_cy, g_w = 480, g_h = 800;
static double g_zoom = 1.0;
static double c3_x, c3_y, c3_head, c3_height = 200, c3_pitch = M_PI / 4;
static int g_bus, g_metro, g_tram, g_funicular, g_bionly, g_useheights;
static int g_height, g_colorheight, g_contourlines, g_sombra, g_pixx, g_pixy;
static double g_zc0, g_zc1, g_zcf;
static int g_colors[64], g_ncolors, g_colormode;
static char g_world[1024];
static char *g_prefix;
typedef struct { int from, to, color, width; } Layer;
static Layer g_layers[256];
static int g_nlayers;

/* ---------------------------------------------------------------- small helpers */
static void *grow(void *p, int *cap, int need, size_t sz)
{
	if (need <= *cap) return p;
	int c = *cap ? *cap : 16;
	while (c < need) c *= 2;
	void *q = realloc(p, (size_t)c * sz);
	if (!q) abort();
	*cap = c;
	return q;
}

static char *sdup(const char *s) { return s ? strdup(s) : NULL; }

static char *dupcol(sqlite3_stmt *st, int i) { return sdup((const char *)sqlite3_column_text(st, i)); }

static sqlite3 *dbat(int i) { return (i >= 0 && i < g_ndb) ? g_db[i] : NULL; }

/* A statement on map iddb, NULL when the map or the SQL does not work. */
static sqlite3_stmt *prep(int iddb, const char *sql)
{
	sqlite3_stmt *st = NULL;
	if (!dbat(iddb) || !sql || sqlite3_prepare_v2(dbat(iddb), sql, -1, &st, NULL) != SQLITE_OK) {
		sqlite3_finalize(st);
		return NULL;
	}
	return st;
}

/* UTF-8 (possibly invalid) to a Java string. */
static jstring jnew(JNIEnv *env, const char *s)
{
	if (!s) return NULL;
	size_t n = strlen(s), k = 0;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	const unsigned char *p = (const unsigned char *)s;
	if (!u) return NULL;
	while (*p) {
		unsigned c = *p, cp;
		int len = c < 0x80 ? 1 : (c & 0xE0) == 0xC0 ? 2 : (c & 0xF0) == 0xE0 ? 3 : (c & 0xF8) == 0xF0 ? 4 : 0;
		int i;
		if (!len) { u[k++] = 0xFFFD; p++; continue; }
		cp = len == 1 ? c : c & (0x7F >> len);
		for (i = 1; i < len && (p[i] & 0xC0) == 0x80; i++) cp = (cp << 6) | (p[i] & 0x3F);
		if (i < len) { u[k++] = 0xFFFD; p++; continue; }
		p += len;
		if (cp >= 0x10000 && cp < 0x110000) {
			cp -= 0x10000;
			u[k++] = 0xD800 + (cp >> 10); u[k++] = 0xDC00 + (cp & 0x3FF);
		} else u[k++] = cp < 0x110000 ? cp : 0xFFFD;
	}
	jstring r = E(NewString, u, (jsize)k);
	free(u);
	return r;
}

/* A Java string to malloc'd UTF-8, NULL for null. */
static char *cstr(JNIEnv *env, jstring js)
{
	if (!js) return NULL;
	jsize n = E(GetStringLength, js), i;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	char *s = malloc((size_t)n * 3 + 1), *o = s;
	if (!u || !s) { free(u); free(s); return NULL; }
	E(GetStringRegion, js, 0, n, u);
	for (i = 0; i < n; i++) {
		unsigned c = u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
			*o++ = 0xF0 | (c >> 18); *o++ = 0x80 | ((c >> 12) & 0x3F); *o++ = 0x80 | ((c >> 6) & 0x3F);
			*o++ = 0x80 | (c & 0x3F);
		} else if (c < 0x80 && c) *o++ = c;
		else if (c < 0x800) {
			*o++ = 0xC0 | (c >> 6); *o++ = 0x80 | (c & 0x3F);
		} else { *o++ = 0xE0 | (c >> 12); *o++ = 0x80 | ((c >> 6) & 0x3F); *o++ = 0x80 | (c & 0x3F); }
	}
	*o = 0;
	free(u);
	return s;
}

static jintArray jints(JNIEnv *env, const int *v, int n)
{
	jintArray a = E(NewIntArray, n);
	if (a && n > 0) E(SetIntArrayRegion, a, 0, n, (const jint *)v);
	return a;
}

static jobject newobj(JNIEnv *env, jclass c)
{
	jmethodID m = E(GetMethodID, c, "<init>", "()V");
	jobject o = m ? E(NewObject, c, m) : NULL;
	if (!o) (*env)->ExceptionClear(env);
	return o;
}

static jclass findcls(JNIEnv *env, const char *name)
{
	jclass c = E(FindClass, name);
	if (!c) (*env)->ExceptionClear(env);
	return c;
}

static jfieldID fid(JNIEnv *env, jobject o, const char *f, const char *sig)
{
	jclass c = E(GetObjectClass, o);
	jfieldID id = E(GetFieldID, c, f, sig);
	E(DeleteLocalRef, c);
	if (!id) (*env)->ExceptionClear(env);
	return id;
}

static void seti(JNIEnv *env, jobject o, const char *f, int v)
{
	jfieldID id = fid(env, o, f, "I");
	if (id) E(SetIntField, o, id, v);
}

static void setf(JNIEnv *env, jobject o, const char *f, float v)
{
	jfieldID id = fid(env, o, f, "F");
	if (id) E(SetFloatField, o, id, v);
}

static void setz(JNIEnv *env, jobject o, const char *f, int v)
{
	jfieldID id = fid(env, o, f, "Z");
	if (id) E(SetBooleanField, o, id, v ? JNI_TRUE : JNI_FALSE);
}

static void seto(JNIEnv *env, jobject o, const char *f, const char *sig, jobject v)
{
	jfieldID id = fid(env, o, f, sig);
	if (id) E(SetObjectField, o, id, v);
	if (v) E(DeleteLocalRef, v);
}

static void sets(JNIEnv *env, jobject o, const char *f, const char *s)
{
	seto(env, o, f, "Ljava/lang/String;", jnew(env, s));
}

static void setia(JNIEnv *env, jobject o, const char *f, const int *v, int n)
{
	seto(env, o, f, "[I", jints(env, v, n));
}

static jlongArray jlongs(JNIEnv *env, const jlong *v, int n)
{
	jlongArray a = E(NewLongArray, n);
	if (a && n > 0) E(SetLongArrayRegion, a, 0, n, v);
	return a;
}

/* ---------------------------------------------------------------- coordinates */
static void ll2geo(double lat, double lon, int *x, int *y)
{
	if (!isfinite(lat) || !isfinite(lon)) { *x = *y = 0; return; }
	if (lon > 180 || lon < -180) lon -= 360 * floor((lon + 180) / 360);
	lat = lat > MAXLAT ? MAXLAT : lat < -MAXLAT ? -MAXLAT : lat;
	*x = (int)lround(RE * lon * M_PI / 180); *y = (int)lround(RE * log(tan(M_PI / 4 + lat * M_PI / 360)));
}

static void geo2ll(double x, double y, double *lat, double *lon)
{
	*lon = x / RE * 180 / M_PI;
	*lat = (2 * atan(exp(y / RE)) - M_PI / 2) * 180 / M_PI;
}

static int clampi(double v)
{
	if (!(v == v)) return 0;
	return v > 2e9 ? 2000000000 : v < -2e9 ? -2000000000 : (int)lround(v);
}

static void conv2d(double gx, double gy, int *sx, int *sy)
{
	*sx = clampi(g_w / 2 + (gx - g_cx) * g_zoom);
	*sy = clampi(g_h / 2 - (gy - g_cy) * g_zoom);
}

static void inv2d(int sx, int sy, int *gx, int *gy)
{
	*gx = clampi(g_cx + (sx - g_w / 2) / g_zoom);
	*gy = clampi(g_cy - (sy - g_h / 2) / g_zoom);
}

/* 3D: depth along the view axis; a point is seen when depth >= NEAR3D. */
static double depth3d(double gx, double gy)
{
	double f = (gx - c3_x) * sin(c3_head) + (gy - c3_y) * cos(c3_head);
	return f * cos(c3_pitch) + c3_height * sin(c3_pitch);
}

/* Projects a ground point; out = screen x, y and pixels per geo unit there. */
static int proj3d(double gx, double gy, double out[3], int clampnear)
{
	double dx = gx - c3_x, dy = gy - c3_y;
	double f = dx * sin(c3_head) + dy * cos(c3_head), r = dx * cos(c3_head) - dy * sin(c3_head);
	double depth = f * cos(c3_pitch) + c3_height * sin(c3_pitch);
	double up = f * sin(c3_pitch) - c3_height * cos(c3_pitch), foc = g_w / 2.0;
	if (depth < NEAR3D) {
		if (!clampnear) return 0;
		depth = NEAR3D;
	}
	out[0] = g_w / 2.0 + foc * r / depth; out[1] = g_h / 2.0 - foc * up / depth; out[2] = foc / depth;
	return 1;
}

/* The point of segment a-b where depth3d == NEAR3D. */
static void cut3d(const double *a, const double *b, double da, double db, double *o)
{
	double t = (NEAR3D - da) / (db - da);
	o[0] = a[0] + (b[0] - a[0]) * t; o[1] = a[1] + (b[1] - a[1]) * t;
}

/* Distance from p to segment a-b; *t the parameter of the nearest point. */
static double segdist(double px, double py, double ax, double ay, double bx, double by, double *t)
{
	double vx = bx - ax, vy = by - ay, l2 = vx * vx + vy * vy, k = 0;
	if (l2 > 0) { k = ((px - ax) * vx + (py - ay) * vy) / l2; k = k < 0 ? 0 : k > 1 ? 1 : k; }
	if (t) *t = k;
	return hypot(px - ax - k * vx, py - ay - k * vy);
}

static double haversine(double lat1, double lon1, double lat2, double lon2)
{
	double dlat = (lat2 - lat1) * M_PI / 180, dlon = (lon2 - lon1) * M_PI / 180;
	double a = sin(dlat / 2) * sin(dlat / 2) +
		cos(lat1 * M_PI / 180) * cos(lat2 * M_PI / 180) * sin(dlon / 2) * sin(dlon / 2);
	return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a));
}

/* ---------------------------------------------------------------- entities */
typedef struct {
	int iddb, id, layer, minx, miny, maxx, maxy, nameid, np;
	char *name, *cat;
	int *pts;
} Ent;
typedef struct { Ent *v; int n, cap; } Ents;

static void ents_free(Ents *es)
{
	for (int i = 0; i < es->n; i++) { free(es->v[i].name); free(es->v[i].cat); free(es->v[i].pts); }
	free(es->v);
	memset(es, 0, sizeof *es);
}

static int parse_pts(const char *s, int **out)
{
	int n = 0, cap = 0, *v = NULL;
	char *end;
	while (s && *s) {
		if (!(isdigit((unsigned char)*s) || *s == '-')) { s++; continue; }
		long x = strtol(s, &end, 10);
		if (end == s) { s++; continue; }
		v = grow(v, &cap, n + 1, sizeof(int));
		v[n++] = (int)x;
		s = end;
	}
	*out = v;
	return n & ~1;
}

/* Loads the entities of map iddb matching where (?1 = t1, ?2 = t2), with their name. */
static void ents_load(Ents *o, int iddb, const char *join, const char *where, const char *t1, const char *t2)
{
	char *sql = sqlite3_mprintf("SELECT e.id,e.layer,e.minx,e.miny,e.maxx,e.maxy,e.category,e.points,n.name,n.id "
		"FROM entities e %s LEFT JOIN data d ON d.entid=e.id AND d.cat=0 LEFT JOIN names n ON n.id=d.nameid "
		"WHERE %s ORDER BY e.layer,e.id LIMIT %d", join ? join : "", where, MAXENTS);
	sqlite3_stmt *st = prep(iddb, sql);
	if (st) {
		if (t1) sqlite3_bind_text(st, 1, t1, -1, SQLITE_TRANSIENT);
		if (t2) sqlite3_bind_text(st, 2, t2, -1, SQLITE_TRANSIENT);
		while (sqlite3_step(st) == SQLITE_ROW) {
			o->v = grow(o->v, &o->cap, o->n + 1, sizeof(Ent));
			Ent *e = &o->v[o->n++];
			e->iddb = iddb; e->id = sqlite3_column_int(st, 0); e->layer = sqlite3_column_int(st, 1);
			e->minx = sqlite3_column_int(st, 2); e->miny = sqlite3_column_int(st, 3);
			e->maxx = sqlite3_column_int(st, 4); e->maxy = sqlite3_column_int(st, 5); e->cat = dupcol(st, 6);
			e->np = parse_pts((const char *)sqlite3_column_text(st, 7), &e->pts); e->name = dupcol(st, 8);
			e->nameid = sqlite3_column_int(st, 9);
		}
	}
	sqlite3_finalize(st); sqlite3_free(sql);
}

static int is_road(int layer) { return layer >= 100 && layer <= 199; }
static int is_city(int layer) { return layer >= 500 && layer <= 510; }

static const char *cat_of(const Ent *e)
{
	return is_road(e->layer) ? "highway" : is_city(e->layer) ? "place" : e->cat;
}

/* MapEntity type of an entity (screen or geo). */
static int ent_type(const Ent *e)
{
	if (is_city(e->layer)) return 2;
	if (e->layer >= 1000 || e->np < 4) return 1;
	return e->layer < 100 ? 4 : 3;
}

static void style(int layer, int *color, int *width)
{
	for (int i = 0; i < g_nlayers; i++)
		if (layer >= g_layers[i].from && layer <= g_layers[i].to) {
			*color = g_layers[i].color;
			*width = g_layers[i].width;
			return;
		}
	*color = 0x808080;
	*width = 2;
}

/* A point standing for the entity: nearest vertex to (rx, ry) if ref, else middle vertex. */
static void ent_point(const Ent *e, int ref, double rx, double ry, int *x, int *y)
{
	int k = 0;
	if (e->np < 2 || (e->layer < 100 && e->np > 2)) {
		*x = (int)(((long long)e->minx + e->maxx) / 2); *y = (int)(((long long)e->miny + e->maxy) / 2);
		return;
	}
	if (!ref) k = e->np / 4 * 2;
	else {
		double best = 1e300;
		for (int i = 0; i < e->np; i += 2) {
			double d = hypot(e->pts[i] - rx, e->pts[i + 1] - ry);
			if (d < best) { best = d; k = i; }
		}
	}
	*x = e->pts[k]; *y = e->pts[k + 1];
}

static jobject mk_entity(JNIEnv *env, jclass c, const Ent *e, const int *pts, int np, int type, float grosor)
{
	jobject o = newobj(env, c);
	int color, width;
	if (!o) return NULL;
	style(e->layer, &color, &width);
	seti(env, o, "entid", e->id); sets(env, o, "name", e->name); seti(env, o, "iddb", e->iddb);
	seti(env, o, "layer", e->layer); seti(env, o, "color", color); seti(env, o, "type", type);
	setf(env, o, "grosor", grosor < 0 ? (float)width : grosor); setz(env, o, "surface", type == 4);
	setia(env, o, "points", pts, np); seti(env, o, "iparam", 0);
	return o;
}

/* Entities with their geo points as a MapEntity[] (roads as TypeJNIEntityRoad). */
static jobjectArray geo_entities(JNIEnv *env, Ents *es)
{
	jclass c = findcls(env, PKG "MapEntity");
	jobjectArray a = c ? E(NewObjectArray, es->n, c, NULL) : NULL;
	for (int i = 0; a && i < es->n; i++) {
		Ent *e = &es->v[i];
		jobject o = mk_entity(env, c, e, e->pts, e->np, is_road(e->layer) ? 5 : ent_type(e), -1);
		E(SetObjectArrayElement, a, i, o);
		if (o) E(DeleteLocalRef, o);
	}
	ents_free(es);
	return a;
}

/* Name of the city whose index box holds (x, y), nearest centre first. */
static char *city_of(int iddb, int x, int y)
{
	sqlite3_stmt *st = prep(iddb, "SELECT n.name FROM rindex_city r JOIN data d ON d.entid=r.id AND d.cat=0 "
		"JOIN names n ON n.id=d.nameid WHERE r.minx<=?1 AND r.maxx>=?1 AND r.miny<=?2 AND r.maxy>=?2 "
		"ORDER BY ((r.minx+r.maxx)/2-?1)*((r.minx+r.maxx)/2-?1)+((r.miny+r.maxy)/2-?2)*((r.miny+r.maxy)/2-?2) LIMIT 1");
	char *r = NULL;
	if (st) {
		sqlite3_bind_int(st, 1, x); sqlite3_bind_int(st, 2, y);
		if (sqlite3_step(st) == SQLITE_ROW) r = dupcol(st, 0);
	}
	sqlite3_finalize(st);
	return r;
}

/* Ids of the roads of map iddb named name (a street made of several entities). */
static int road_ids(int iddb, const char *name, int id, int **out)
{
	sqlite3_stmt *st = name ? prep(iddb, "SELECT e.id FROM entities e JOIN data d ON d.entid=e.id AND d.cat=0 "
		"JOIN names n ON n.id=d.nameid WHERE e.layer BETWEEN 100 AND 199 AND n.name=?1 ORDER BY e.id") : NULL;
	int n = 0, cap = 0, *v = NULL;
	if (st) {
		sqlite3_bind_text(st, 1, name, -1, SQLITE_TRANSIENT);
		while (sqlite3_step(st) == SQLITE_ROW) {
			v = grow(v, &cap, n + 1, sizeof(int));
			v[n++] = sqlite3_column_int(st, 0);
		}
	}
	sqlite3_finalize(st);
	if (!n) { v = grow(v, &cap, 1, sizeof(int)); v[n++] = id; }
	*out = v;
	return n;
}

static jobject mk_find(JNIEnv *env, jclass c, const Ent *e, int x, int y)
{
	jobject o = newobj(env, c);
	int *ids, n;
	char *desc;
	if (!o) return NULL;
	if (is_road(e->layer)) n = road_ids(e->iddb, e->name, e->id, &ids);
	else { ids = malloc(sizeof(int)); ids[0] = e->id; n = 1; }
	desc = is_city(e->layer) ? NULL : city_of(e->iddb, x, y);
	seti(env, o, "iddb", e->iddb); seti(env, o, "x", x); seti(env, o, "y", y); seti(env, o, "entid", e->id);
	seti(env, o, "nameid", e->nameid); setia(env, o, "ids", ids, n);
	sets(env, o, "name", e->name ? e->name : ""); sets(env, o, "desc", desc);
	sets(env, o, "category", cat_of(e)); free(ids); free(desc);
	return o;
}

typedef struct { Ent *e; int x, y; double d; } Hit;

static int hit_by_dist(const void *a, const void *b)
{
	const Hit *p = a, *q = b;
	return p->d < q->d ? -1 : p->d > q->d ? 1 : 0;
}

static int hit_by_name(const void *a, const void *b)
{
	const Hit *p = a, *q = b;
	int c = strcasecmp(p->e->name ? p->e->name : "", q->e->name ? q->e->name : "");
	return c ? c : p->e->iddb != q->e->iddb ? p->e->iddb - q->e->iddb : p->e->id - q->e->id;
}

/* FindItem[] of the named entities: nearest to (rx, ry) first when ref, else by name. A street
 * made of several road entities comes once, its ids listing them all. */
static jobjectArray find_items(JNIEnv *env, Ents *es, int ref, double rx, double ry, int max)
{
	Hit *h = malloc(sizeof(Hit) * (es->n + 1));
	int n = 0, k = 0;
	jclass c = findcls(env, PKG "FindItem");
	jobjectArray a = NULL;
	if (max <= 0) max = 500;
	for (int i = 0; h && i < es->n; i++) {
		Ent *e = &es->v[i];
		if (!e->name) continue;
		h[n].e = e;
		ent_point(e, ref, rx, ry, &h[n].x, &h[n].y);
		h[n].d = hypot(h[n].x - rx, h[n].y - ry);
		n++;
	}
	if (h) qsort(h, n, sizeof(Hit), ref ? hit_by_dist : hit_by_name);
	for (int i = 0; i < n; i++) {
		int same = 0;
		for (int j = 0; j < k && is_road(h[i].e->layer); j++)
			same |= is_road(h[j].e->layer) && h[j].e->iddb == h[i].e->iddb && !strcmp(h[j].e->name, h[i].e->name);
		if (!same && k < max) h[k++] = h[i];
	}
	if (c) a = E(NewObjectArray, k, c, NULL);
	for (int i = 0; a && i < k; i++) {
		jobject o = mk_find(env, c, h[i].e, h[i].x, h[i].y);
		E(SetObjectArrayElement, a, i, o);
		if (o) E(DeleteLocalRef, o);
	}
	free(h);
	ents_free(es);
	return a;
}

/* Points of interest: the entities that are neither places nor roads. */
#define POI_COND "e.layer NOT BETWEEN 100 AND 199 AND e.layer NOT BETWEEN 500 AND 510"

/* SQL condition for a category: null or "" points of interest only (the callers add places and roads
 * with their own "place" and "highway" queries), "place", "highway", " in ('a','b')" or a class. */
static char *cat_cond(const char *cat, const char **word)
{
	const char *p = cat;
	*word = NULL;
	if (!cat || !*cat) return sqlite3_mprintf(POI_COND);
	if (!strcasecmp(cat, "place")) return sqlite3_mprintf("e.layer BETWEEN 500 AND 510");
	if (!strcasecmp(cat, "highway")) return sqlite3_mprintf("e.layer BETWEEN 100 AND 199");
	while (*p == ' ') p++;
	if (!strncasecmp(p, "in", 2) && (p[2] == ' ' || p[2] == '(')) {
		int ok = 1;
		for (const char *q = p; *q; q++) ok &= isalnum((unsigned char)*q) || strchr(" _-,'()", *q) != NULL;
		if (ok) return sqlite3_mprintf("e.category %s", p);
	}
	*word = cat;
	return sqlite3_mprintf("e.category = ?2 COLLATE NOCASE");
}

#define TEXT_COND "n.name IS NOT NULL AND (?1 IS NULL OR instr(lower(n.name), lower(?1)) > 0)"

/* ---------------------------------------------------------------- NativeMapView: maps */
static void close_all(void)
{
	for (int i = 0; i < g_ndb; i++) if (g_db[i]) sqlite3_close_v2(g_db[i]);
	g_ndb = 0;
}

JNIEXPORT jboolean FN(open)(JNIEnv *env, jobject self, jstring jpath)
{
	sqlite3 *db = NULL;
	char *path = cstr(env, jpath);
	if (!g_owner || !E(IsSameObject, g_owner, self)) {
		close_all();
		if (g_owner) E(DeleteWeakGlobalRef, g_owner);
		g_owner = E(NewWeakGlobalRef, self);
	}
	if (path && *path && sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
		sqlite3_close(db);
		db = NULL;
		if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READONLY | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
			sqlite3_close(db);
			db = NULL;
		}
	}
	if (db) {
		sqlite3_stmt *st = NULL;
		sqlite3_busy_timeout(db, 2000);
		if (sqlite3_prepare_v2(db, "SELECT count(*) FROM sqlite_master", -1, &st, NULL) != SQLITE_OK ||
			sqlite3_step(st) != SQLITE_ROW) {
			sqlite3_finalize(st);
			st = NULL;
			sqlite3_close(db);
			db = NULL;
		}
		sqlite3_finalize(st);
	}
	free(path);
	if (g_ndb < MAXDB) g_db[g_ndb++] = db;
	else if (db) sqlite3_close(db);
	return db != NULL;
}

JNIEXPORT jint FN(getNumDbs)(JNIEnv *env, jobject self) { return g_ndb; }

JNIEXPORT jstring FN(about)(JNIEnv *env, jobject self)
{
	char buf[256];
	snprintf(buf, sizeof buf, "wotsdis engine stand-in (plain C over SQLite %s): %d map(s), %d layer style(s)",
		sqlite3_libversion(), g_ndb, g_nlayers);
	return jnew(env, buf);
}

typedef struct { char **v; int n; } Row;

JNIEXPORT jobjectArray FN(query)(JNIEnv *env, jobject self, jstring jsql, jint iddb)
{
	char *sql = cstr(env, jsql);
	const char *p = sql;
	sqlite3 *db = dbat(iddb);
	Row *rows = NULL;
	int n = 0, cap = 0;
	jclass sc = findcls(env, "java/lang/String"), ac = findcls(env, "[Ljava/lang/String;");
	jobjectArray a;
	while (db && p && *p && n < 200000) {
		sqlite3_stmt *st = NULL;
		const char *tail = NULL;
		if (sqlite3_prepare_v2(db, p, -1, &st, &tail) != SQLITE_OK) break;
		if (!st) { p = tail; continue; }
		while (sqlite3_step(st) == SQLITE_ROW) {
			int nc = sqlite3_column_count(st);
			rows = grow(rows, &cap, n + 1, sizeof(Row));
			rows[n].n = nc;
			rows[n].v = calloc(nc + 1, sizeof(char *));
			for (int i = 0; i < nc; i++)
				rows[n].v[i] = sdup(sqlite3_column_text(st, i) ? (const char *)sqlite3_column_text(st, i) : "");
			n++;
		}
		sqlite3_finalize(st);
		p = tail;
	}
	a = (sc && ac) ? E(NewObjectArray, n, ac, NULL) : NULL;
	for (int r = 0; r < n; r++) {
		jobjectArray row = a ? E(NewObjectArray, rows[r].n, sc, NULL) : NULL;
		for (int i = 0; i < rows[r].n; i++) {
			if (row) {
				jstring s = jnew(env, rows[r].v[i]);
				E(SetObjectArrayElement, row, i, s);
				if (s) E(DeleteLocalRef, s);
			}
			free(rows[r].v[i]);
		}
		free(rows[r].v);
		if (row) { E(SetObjectArrayElement, a, r, row); E(DeleteLocalRef, row); }
	}
	free(rows); free(sql);
	return a;
}

JNIEXPORT void FN(readLayers)(JNIEnv *env, jobject self, jstring jname)
{
	char *name = cstr(env, jname), line[512];
	FILE *f = name ? fopen(name, "r") : NULL;
	if (f) {
		g_nlayers = 0;
		while (fgets(line, sizeof line, f) && g_nlayers < 256) {
			Layer l;
			char *hash = strchr(line, '#');
			if (hash) *hash = 0;
			if (sscanf(line, "%d %d %i %d", &l.from, &l.to, &l.color, &l.width) == 4) g_layers[g_nlayers++] = l;
		}
		fclose(f);
	}
	free(name);
}

JNIEXPORT jboolean FN(setWorld)(JNIEnv *env, jobject self, jstring jname)
{
	char *name = cstr(env, jname);
	snprintf(g_world, sizeof g_world, "%s", name ? name : "");
	free(name);
	return g_world[0] && access(g_world, R_OK) == 0;
}

JNIEXPORT void FN(setFlags)(JNIEnv *env, jobject self, jboolean bus, jboolean metro, jboolean tram,
	jboolean funicular, jboolean bionly, jboolean useheights)
{
	g_bus = bus; g_metro = metro; g_tram = tram; g_funicular = funicular;
	g_bionly = bionly; g_useheights = useheights;
}

JNIEXPORT void FN(setHeights)(JNIEnv *env, jobject self, jboolean h, jboolean ch, jboolean cl)
{
	g_height = h; g_colorheight = ch; g_contourlines = cl;
}

JNIEXPORT void FN(setOffsetSombra)(JNIEnv *env, jobject self, jint o) { g_sombra = o; }

JNIEXPORT void FN(setZoomContours)(JNIEnv *env, jobject self, jdouble z0, jdouble z1, jdouble f)
{
	g_zc0 = z0; g_zc1 = z1; g_zcf = f;
}

JNIEXPORT void FN(setPixelHeight)(JNIEnv *env, jobject self, jint x, jint y) { g_pixx = x; g_pixy = y; }

JNIEXPORT void FN(initColors)(JNIEnv *env, jobject self, jintArray colors)
{
	g_colormode = 0; g_ncolors = colors ? E(GetArrayLength, colors) : 0;
	if (g_ncolors > 64) g_ncolors = 64;
	if (g_ncolors > 0) E(GetIntArrayRegion, colors, 0, g_ncolors, (jint *)g_colors);
}

JNIEXPORT void FN(initColorsHigh)(JNIEnv *env, jobject self) { g_colormode = 1; }
JNIEXPORT void FN(initColorsLow)(JNIEnv *env, jobject self) { g_colormode = 2; }
JNIEXPORT void FN(initColorsBW)(JNIEnv *env, jobject self) { g_colormode = 3; }

/* ---------------------------------------------------------------- NativeMapView: 2D view */
JNIEXPORT jint FN(center_1x)(JNIEnv *env, jobject self) { return g_cx; }
JNIEXPORT jint FN(center_1y)(JNIEnv *env, jobject self) { return g_cy; }

JNIEXPORT void FN(setCenter)(JNIEnv *env, jobject self, jint x, jint y) { g_cx = x; g_cy = y; }

JNIEXPORT void FN(setSize)(JNIEnv *env, jobject self, jint w, jint h)
{
	if (w > 0 && h > 0) { g_w = w; g_h = h; }
}

JNIEXPORT void FN(setPos)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble zoom)
{
	if (isfinite(lat) && isfinite(lon)) ll2geo(lat, lon, &g_cx, &g_cy);
	if (zoom > 0 && isfinite(zoom)) g_zoom = zoom < 1e-7 ? 1e-7 : zoom > 1000 ? 1000 : zoom;
}

JNIEXPORT jintArray FN(conv)(JNIEnv *env, jobject self, jint x, jint y)
{
	int s[2];
	conv2d(x, y, &s[0], &s[1]);
	return jints(env, s, 2);
}

JNIEXPORT jintArray FN(inv)(JNIEnv *env, jobject self, jint x, jint y)
{
	int g[2];
	inv2d(x, y, &g[0], &g[1]);
	return jints(env, g, 2);
}

JNIEXPORT jintArray FN(latlon2geo)(JNIEnv *env, jobject self, jdouble lat, jdouble lon)
{
	int g[2];
	ll2geo(lat, lon, &g[0], &g[1]);
	return jints(env, g, 2);
}

JNIEXPORT jdoubleArray FN(geo2latlon)(JNIEnv *env, jobject self, jint x, jint y)
{
	jdouble v[2];
	jdoubleArray a = E(NewDoubleArray, 2);
	geo2ll(x, y, &v[0], &v[1]);
	if (a) E(SetDoubleArrayRegion, a, 0, 2, v);
	return a;
}

static void add_obj(JNIEnv *env, jobject **objs, int *n, int *cap, jobject o)
{
	if (!o || E(EnsureLocalCapacity, *n + 32) != 0) return;
	*objs = grow(*objs, cap, *n + 1, sizeof(jobject));
	(*objs)[(*n)++] = o;
}

/* A MapEntity[] of the collected objects, freeing their local references. */
static jobjectArray objs_array(JNIEnv *env, jclass c, jobject *objs, int n)
{
	jobjectArray a = E(NewObjectArray, n, c, NULL);
	for (int i = 0; i < n; i++) {
		if (a) E(SetObjectArrayElement, a, i, objs[i]);
		E(DeleteLocalRef, objs[i]);
	}
	free(objs);
	return a;
}

JNIEXPORT jobjectArray FN(entities)(JNIEnv *env, jobject self)
{
	Ents es = { 0 };
	int gx0 = clampi(g_cx - (g_w / 2) / g_zoom), gx1 = clampi(g_cx + (g_w - g_w / 2) / g_zoom);
	int gy0 = clampi(g_cy - (g_h - g_h / 2) / g_zoom), gy1 = clampi(g_cy + (g_h / 2) / g_zoom);
	char *where = sqlite3_mprintf("e.maxx>=%d AND e.minx<=%d AND e.maxy>=%d AND e.miny<=%d%s",
		gx0, gx1, gy0, gy1, g_bus ? "" : " AND e.layer<>1005");
	jclass c = findcls(env, PKG "MapEntity");
	jobject *objs = NULL;
	int n = 0, cap = 0, cap2 = 0, *sp = NULL;
	for (int i = 0; i < g_ndb; i++) ents_load(&es, i, NULL, where, NULL, NULL);
	sqlite3_free(where);
	for (int i = 0; c && i < es.n; i++) {
		Ent *e = &es.v[i];
		int type = ent_type(e);
		if (e->np < 2 || (type == 2 && !e->name)) continue;
		sp = grow(sp, &cap2, e->np, sizeof(int));
		for (int j = 0; j < e->np; j += 2) conv2d(e->pts[j], e->pts[j + 1], &sp[j], &sp[j + 1]);
		add_obj(env, &objs, &n, &cap, mk_entity(env, c, e, sp, type == 1 || type == 2 ? 2 : e->np, type, -1));
	}
	free(sp);
	ents_free(&es);
	return c ? objs_array(env, c, objs, n) : NULL;
}

JNIEXPORT jobjectArray FN(contours)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jintArray FN(pixels)(JNIEnv *env, jobject self) { return NULL; }

/* ---------------------------------------------------------------- heights */
JNIEXPORT jint FN(getNumHeights)(JNIEnv *env, jobject self)
{
	int n = 0;
	for (int i = 0; i < g_ndb; i++) {
		sqlite3_stmt *st = prep(i, "SELECT count(*) FROM heights");
		if (st && sqlite3_step(st) == SQLITE_ROW) n += sqlite3_column_int(st, 0);
		sqlite3_finalize(st);
	}
	return n;
}

/* Inverse-distance weighted height of the spot heights within 30 km of the view centre. */
JNIEXPORT jint FN(getHeightAtPixel)(JNIEnv *env, jobject self)
{
	double sw = 0, sh = 0;
	for (int i = 0; i < g_ndb; i++) {
		sqlite3_stmt *st = prep(i, "SELECT x,y,height FROM heights WHERE x BETWEEN ?1-30000 AND ?1+30000 "
			"AND y BETWEEN ?2-30000 AND ?2+30000");
		if (st) {
			sqlite3_bind_int(st, 1, g_cx); sqlite3_bind_int(st, 2, g_cy);
			while (sqlite3_step(st) == SQLITE_ROW) {
				double d = hypot(sqlite3_column_int(st, 0) - (double)g_cx, sqlite3_column_int(st, 1) - (double)g_cy);
				double w = 1.0 / (d * d + 1.0);
				sw += w;
				sh += w * sqlite3_column_double(st, 2);
			}
		}
		sqlite3_finalize(st);
	}
	return sw > 0 ? (jint)lround(sh / sw) : 0;
}

/* ---------------------------------------------------------------- 3D */
JNIEXPORT void FN(set3D)(JNIEnv *env, jobject self, jint x, jint y, jdouble heading, jdouble height)
{
	double d = hypot((double)g_cx - x, (double)g_cy - y);
	c3_x = x;
	c3_y = y;
	c3_head = isfinite(heading) ? heading : 0;
	c3_height = isfinite(height) && height > 1 ? height : 1;
	c3_pitch = d > 1 ? atan2(c3_height, d) : M_PI / 4;
}

JNIEXPORT jfloatArray FN(conv3D)(JNIEnv *env, jobject self, jint x, jint y)
{
	double p[3];
	jfloat v[3];
	jfloatArray a;
	if (!proj3d(x, y, p, 0)) return NULL;
	v[0] = (jfloat)p[0]; v[1] = (jfloat)p[1]; v[2] = (jfloat)p[2];
	a = E(NewFloatArray, 3);
	if (a) E(SetFloatArrayRegion, a, 0, 3, v);
	return a;
}

/* Like conv3D as doubles; behind the camera it gives {0, 0, 0} (size 0: not drawn). */
JNIEXPORT jdoubleArray FN(getCoordsAndSize)(JNIEnv *env, jobject self, jint x, jint y)
{
	double p[3] = { 0, 0, 0 };
	jdoubleArray a = E(NewDoubleArray, 3);
	if (!proj3d(x, y, p, 0)) p[0] = p[1] = p[2] = 0;
	if (a) E(SetDoubleArrayRegion, a, 0, 3, p);
	return a;
}

/* Splits a geo polyline into the runs in front of the camera; run k is stored in runs[k]
 * (doubles x, y), its length (doubles) in lens[k]. Returns the number of runs. */
static int clip_runs(const int *pts, int np, double **runs, int *lens, int maxruns)
{
	int nr = 0, cur = -1, cap = 0;
	for (int i = 0; i + 3 < np && nr <= maxruns; i += 2) {
		double a[2] = { pts[i], pts[i + 1] }, b[2] = { pts[i + 2], pts[i + 3] }, ca[2], cb[2];
		double da = depth3d(a[0], a[1]), db = depth3d(b[0], b[1]);
		if (da < NEAR3D && db < NEAR3D) { cur = -1; continue; }
		memcpy(ca, a, sizeof a);
		memcpy(cb, b, sizeof b);
		if (da < NEAR3D) cut3d(a, b, da, db, ca);
		if (db < NEAR3D) cut3d(a, b, da, db, cb);
		if (cur < 0 || da < NEAR3D) {
			if (nr == maxruns) break;
			cur = nr++;
			runs[cur] = NULL;
			lens[cur] = 0;
			cap = 0;
			runs[cur] = grow(runs[cur], &cap, 2, sizeof(double));
			runs[cur][0] = ca[0];
			runs[cur][1] = ca[1];
			lens[cur] = 2;
		}
		runs[cur] = grow(runs[cur], &cap, lens[cur] + 2, sizeof(double));
		runs[cur][lens[cur]++] = cb[0];
		runs[cur][lens[cur]++] = cb[1];
		if (db < NEAR3D) cur = -1;
	}
	return nr;
}

/* Sutherland-Hodgman clip of a geo polygon to the space in front of the camera, projected. */
static int clip_poly(const int *pts, int np, int **out)
{
	int n = 0, cap = 0, *v = NULL;
	for (int i = 0; i + 1 < np; i += 2) {
		int j = (i + 2) % np;
		double a[2] = { pts[i], pts[i + 1] }, b[2] = { pts[j], pts[j + 1] }, c[2], p[3];
		double da = depth3d(a[0], a[1]), db = depth3d(b[0], b[1]);
		if (da >= NEAR3D && proj3d(a[0], a[1], p, 1)) {
			v = grow(v, &cap, n + 2, sizeof(int));
			v[n++] = clampi(p[0]);
			v[n++] = clampi(p[1]);
		}
		if ((da >= NEAR3D) != (db >= NEAR3D)) {
			cut3d(a, b, da, db, c);
			proj3d(c[0], c[1], p, 1);
			v = grow(v, &cap, n + 2, sizeof(int));
			v[n++] = clampi(p[0]);
			v[n++] = clampi(p[1]);
		}
	}
	*out = v;
	return n;
}

JNIEXPORT jobjectArray FN(entities3D)(JNIEnv *env, jobject self)
{
	Ents es = { 0 };
	double range = c3_height * 20 > 3000 ? c3_height * 20 : 3000;
	int bx0 = clampi(c3_x - range), bx1 = clampi(c3_x + range), by0 = clampi(c3_y - range), by1 = clampi(c3_y + range);
	char *where = sqlite3_mprintf("e.maxx>=%d AND e.minx<=%d AND e.maxy>=%d AND e.miny<=%d%s",
		bx0, bx1, by0, by1, g_bus ? "" : " AND e.layer<>1005");
	jclass c = findcls(env, PKG "MapEntity");
	jobject *objs = NULL;
	int n = 0, cap = 0;
	double horizon = g_h / 2.0 - g_w / 2.0 * tan(c3_pitch);
	if (!c) { sqlite3_free(where); return NULL; }
	if (horizon > 0) { /* the sky, a TypeJNIEntityRectangle from the top of the view */
		Ent sky = { 0 };
		int hz = horizon > g_h ? g_h : (int)horizon, pts[8] = { 0, 0, g_w, 0, g_w, hz, 0, hz };
		sky.layer = 0;
		sky.iddb = -1;
		jobject o = mk_entity(env, c, &sky, pts, 8, 13, 0);
		if (o) seti(env, o, "color", 0xEBCE87);
		add_obj(env, &objs, &n, &cap, o);
	}
	for (int i = 0; i < g_ndb; i++) ents_load(&es, i, NULL, where, NULL, NULL);
	sqlite3_free(where);
	for (int i = 0; i < es.n; i++) {
		Ent *e = &es.v[i];
		int type = ent_type(e), color, width;
		double p[3];
		style(e->layer, &color, &width);
		if (type == 4) {
			int *v, m = clip_poly(e->pts, e->np, &v);
			if (m >= 6) add_obj(env, &objs, &n, &cap, mk_entity(env, c, e, v, m, 4, -1));
			free(v);
		} else if (type == 3) {
			double *runs[64];
			int lens[64], nr = clip_runs(e->pts, e->np, runs, lens, 64);
			for (int r = 0; r < nr; r++) {
				int *v = malloc(sizeof(int) * lens[r]);
				double scale = 0;
				for (int j = 0; j < lens[r]; j += 2) {
					proj3d(runs[r][j], runs[r][j + 1], p, 1);
					v[j] = clampi(p[0]);
					v[j + 1] = clampi(p[1]);
					scale += p[2] * 2 / lens[r];
				}
				double g = width * 2 * scale / 0.4;
				add_obj(env, &objs, &n, &cap, mk_entity(env, c, e, v, lens[r], 3, (float)(g < 1 ? 1 : g > 200 ? 200 : g)));
				free(v); free(runs[r]);
			}
		} else if (e->np >= 2 && proj3d(e->pts[0], e->pts[1], p, 0) && (type != 2 || e->name)) {
			int v[2] = { clampi(p[0]), clampi(p[1]) };
			double g = 8 * p[2] / 3;
			add_obj(env, &objs, &n, &cap, mk_entity(env, c, e, v, 2, type == 1 ? 14 : type,
				(float)(g < 2 ? 2 : g > 12 ? 12 : g)));
		}
	}
	ents_free(&es);
	return objs_array(env, c, objs, n);
}

JNIEXPORT jintArray FN(clipSurface3D)(JNIEnv *env, jobject self, jintArray jpts)
{
	int np = jpts ? E(GetArrayLength, jpts) : 0, *pts, *v, m;
	jintArray r = NULL;
	if (np < 6) return NULL;
	pts = malloc(sizeof(int) * np);
	E(GetIntArrayRegion, jpts, 0, np, (jint *)pts);
	m = clip_poly(pts, np & ~1, &v);
	if (m >= 6) r = jints(env, v, m);
	free(v); free(pts);
	return r;
}

/* The polyline as a band dst geo units wide, clipped in front of the camera and projected:
 * one side forward, the other back. The first visible run only; bProjecPoint makes no
 * difference here. */
JNIEXPORT jintArray FN(clipLine3D)(JNIEnv *env, jobject self, jintArray jpts, jint dst, jboolean proj)
{
	int np = jpts ? E(GetArrayLength, jpts) : 0, *pts, *v, nr, lens[1];
	double *runs[1], half = dst / 2.0, p[3];
	jintArray r = NULL;
	if (np < 4) return NULL;
	pts = malloc(sizeof(int) * np);
	E(GetIntArrayRegion, jpts, 0, np, (jint *)pts);
	nr = clip_runs(pts, np & ~1, runs, lens, 1);
	free(pts);
	if (nr < 1) return NULL;
	int m = lens[0] / 2;
	v = malloc(sizeof(int) * m * 4);
	for (int i = 0; i < m; i++) {
		int a = i > 0 ? i - 1 : i, b = i < m - 1 ? i + 1 : i;
		double dx = runs[0][2 * b] - runs[0][2 * a], dy = runs[0][2 * b + 1] - runs[0][2 * a + 1], l = hypot(dx, dy);
		double nx = l > 0 ? -dy / l * half : 0, ny = l > 0 ? dx / l * half : 0;
		proj3d(runs[0][2 * i] + nx, runs[0][2 * i + 1] + ny, p, 1);
		v[2 * i] = clampi(p[0]);
		v[2 * i + 1] = clampi(p[1]);
		proj3d(runs[0][2 * i] - nx, runs[0][2 * i + 1] - ny, p, 1);
		v[4 * m - 2 * i - 2] = clampi(p[0]);
		v[4 * m - 2 * i - 1] = clampi(p[1]);
	}
	r = jints(env, v, 4 * m);
	free(v); free(runs[0]);
	return r;
}

/* ---------------------------------------------------------------- search */
JNIEXPORT jobjectArray FN(find)(JNIEnv *env, jobject self, jstring jtext, jstring jcat, jdouble lat, jdouble lon,
	jdouble range, jint max)
{
	Ents es = { 0 };
	char *text = cstr(env, jtext), *cat = cstr(env, jcat), *cc, *where;
	const char *word;
	int x0, y0, x1, y1, rx, ry;
	if (!(range >= 0)) range = 0;
	if (range > 90) range = 90;
	ll2geo(lat - range, lon - range, &x0, &y0);
	ll2geo(lat + range, lon + range, &x1, &y1);
	ll2geo(lat, lon, &rx, &ry);
	cc = cat_cond(cat, &word);
	where = sqlite3_mprintf(TEXT_COND " AND e.maxx>=%d AND e.minx<=%d AND e.maxy>=%d AND e.miny<=%d AND %s",
		x0, x1, y0, y1, cc);
	for (int i = 0; i < g_ndb; i++) ents_load(&es, i, NULL, where, text && *text ? text : NULL, word);
	sqlite3_free(where); sqlite3_free(cc); free(text); free(cat);
	return find_items(env, &es, 1, rx, ry, max);
}

/* Called as search(text, category, max) over every map. */
JNIEXPORT jobjectArray FN(search)(JNIEnv *env, jobject self, jstring jtext, jstring jcat, jint max)
{
	Ents es = { 0 };
	char *text = cstr(env, jtext), *cat = cstr(env, jcat), *cc, *where;
	const char *word;
	cc = cat_cond(cat, &word);
	where = sqlite3_mprintf(TEXT_COND " AND %s", cc);
	for (int i = 0; i < g_ndb; i++) ents_load(&es, i, NULL, where, text && *text ? text : NULL, word);
	sqlite3_free(where); sqlite3_free(cc); free(text); free(cat);
	return find_items(env, &es, 0, 0, 0, max);
}

/* The cities of map iddb (every map when iddb < 0) whose name contains value, by name. */
JNIEXPORT jobjectArray FN(findPlaces)(JNIEnv *env, jobject self, jstring jvalue, jint iddb)
{
	Ents es = { 0 };
	char *value = cstr(env, jvalue);
	for (int i = 0; i < g_ndb; i++)
		if (iddb < 0 || i == iddb)
			ents_load(&es, i, NULL, TEXT_COND " AND e.layer BETWEEN 500 AND 510", value && *value ? value : NULL, NULL);
	free(value);
	return find_items(env, &es, 0, 0, 0, 100000);
}

JNIEXPORT jobject FN(getItem)(JNIEnv *env, jobject self, jint entid, jint iddb)
{
	Ents es = { 0 };
	char where[64];
	jclass c = findcls(env, PKG "FindItem");
	jobject o = NULL;
	int x, y;
	snprintf(where, sizeof where, "e.id=%d", (int)entid);
	ents_load(&es, iddb, NULL, where, NULL, NULL);
	if (c && es.n > 0) {
		ent_point(&es.v[0], 0, 0, 0, &x, &y);
		o = mk_find(env, c, &es.v[0], x, y);
	} else if (c && (o = newobj(env, c)) != NULL) {
		seti(env, o, "entid", entid); seti(env, o, "iddb", iddb); setia(env, o, "ids", &entid, 1);
		sets(env, o, "name", "");
	}
	ents_free(&es);
	return o;
}

JNIEXPORT jstring FN(getname)(JNIEnv *env, jobject self, jint entid, jint iddb)
{
	Ents es = { 0 };
	char where[64];
	jstring s = NULL;
	snprintf(where, sizeof where, "e.id=%d AND n.name IS NOT NULL", (int)entid);
	ents_load(&es, iddb, NULL, where, NULL, NULL);
	if (es.n > 0) s = jnew(env, es.v[0].name);
	ents_free(&es);
	return s;
}

JNIEXPORT jobjectArray FN(entity)(JNIEnv *env, jobject self, jint iddb, jint entid)
{
	Ents es = { 0 };
	char where[64];
	snprintf(where, sizeof where, "e.id=%d", (int)entid);
	ents_load(&es, iddb, NULL, where, NULL, NULL);
	return geo_entities(env, &es);
}

/* The entities of index table index (rindex_primary, ...) of map iddb whose box meets the box,
 * named name (any name when name is null or ""), with geo points. */
JNIEXPORT jobjectArray FN(getentities)(JNIEnv *env, jobject self, jint iddb, jstring jindex, jstring jname,
	jint x1, jint y1, jint x2, jint y2)
{
	Ents es = { 0 };
	char *index = cstr(env, jindex), *name = cstr(env, jname), *join, *where;
	int ok = index && *index && strlen(index) < 64;
	for (char *p = index; ok && *p; p++) ok = isalnum((unsigned char)*p) || *p == '_';
	if (ok) {
		join = sqlite3_mprintf("JOIN \"%s\" r ON r.id=e.id", index);
		where = sqlite3_mprintf("r.maxx>=%d AND r.minx<=%d AND r.maxy>=%d AND r.miny<=%d AND "
			"(?1 IS NULL OR lower(n.name)=lower(?1))", x1 < x2 ? x1 : x2, x1 < x2 ? x2 : x1,
			y1 < y2 ? y1 : y2, y1 < y2 ? y2 : y1);
		ents_load(&es, iddb, join, where, name && *name ? name : NULL, NULL);
		sqlite3_free(join); sqlite3_free(where);
	}
	free(index); free(name);
	return geo_entities(env, &es);
}

/* "place", "highway", then the classes of the points of interest, with their counts. */
JNIEXPORT jobjectArray FN(categories)(JNIEnv *env, jobject self)
{
	char **names = NULL;
	int *counts = NULL, n = 0, cap = 0, cap2 = 0;
	jclass c = findcls(env, PKG "Category");
	jobjectArray a;
	for (int i = 0; i < g_ndb; i++) {
		sqlite3_stmt *st = prep(i, "SELECT 'place',count(*) FROM entities WHERE layer BETWEEN 500 AND 510 UNION ALL "
			"SELECT 'highway',count(*) FROM entities WHERE layer BETWEEN 100 AND 199 UNION ALL "
			"SELECT * FROM (SELECT category,count(*) FROM entities e WHERE category IS NOT NULL AND "
			POI_COND " GROUP BY category ORDER BY category)");
		if (st)
			while (sqlite3_step(st) == SQLITE_ROW) {
				const char *s = (const char *)sqlite3_column_text(st, 0);
				int k, cnt = sqlite3_column_int(st, 1);
				if (!s || cnt <= 0) continue;
				for (k = 0; k < n && strcmp(names[k], s); k++) ;
				if (k == n) {
					names = grow(names, &cap, n + 1, sizeof(char *));
					counts = grow(counts, &cap2, n + 1, sizeof(int));
					names[n] = strdup(s);
					counts[n++] = 0;
				}
				counts[k] += cnt;
			}
		sqlite3_finalize(st);
	}
	a = c ? E(NewObjectArray, n, c, NULL) : NULL;
	for (int i = 0; i < n; i++) {
		jobject o = a ? newobj(env, c) : NULL;
		if (o) {
			sets(env, o, "name", names[i]); seti(env, o, "cuenta", counts[i]); seti(env, o, "id", i);
			E(SetObjectArrayElement, a, i, o);
			E(DeleteLocalRef, o);
		}
		free(names[i]);
	}
	free(names); free(counts);
	return a;
}

/* The distance (geo units) from (x, y) to the polyline; 1e30 without points. */
JNIEXPORT jdouble FN(inrange)(JNIEnv *env, jobject self, jintArray jpts, jint x, jint y, jdouble d)
{
	int np = jpts ? E(GetArrayLength, jpts) : 0;
	double best = 1e30;
	jint *p;
	if (np < 2) return best;
	p = E(GetIntArrayElements, jpts, NULL);
	if (!p) return best;
	if (np < 4) best = hypot((double)p[0] - x, (double)p[1] - y);
	for (int i = 0; i + 3 < np; i += 2) {
		double s = segdist(x, y, p[i], p[i + 1], p[i + 2], p[i + 3], NULL);
		if (s < best) best = s;
	}
	E(ReleaseIntArrayElements, jpts, p, JNI_ABORT);
	return best;
}

/* ---------------------------------------------------------------- routing */
typedef struct { int iddb, entid, nameid; char *name; } RRoad;
typedef struct { double d; int v; } HeapE;
typedef struct { int x, y; } Vtx;
typedef struct { int from, to, road; double cost; } Edge;
static struct {
	int have_dest, dx, dy, ped, lastx, lasty;       /* kept by routingClose */
	int active, finished, found;
	int nv, capv, ne, cape, *off, *adj;
	Vtx *vt;
	Edge *ed;
	RRoad *roads;
	int nroads, caproads;
	int *hash, hcap;
	double *dist;
	int *prev, *prevroad;
	char *done;
	HeapE *heap;
	int nheap, capheap, nsettled, cur, curi;
	int S, E, sx, sy, ex, ey, sroad, eroad_;
} R;

static void route_free(void)
{
	for (int i = 0; i < R.nroads; i++) free(R.roads[i].name);
	free(R.vt); free(R.ed); free(R.off); free(R.adj);
	free(R.roads); free(R.hash); free(R.dist); free(R.prev); free(R.prevroad); free(R.done); free(R.heap);
	int hd = R.have_dest, dx = R.dx, dy = R.dy, ped = R.ped, lx = R.lastx, ly = R.lasty;
	memset(&R, 0, sizeof R);
	R.have_dest = hd; R.dx = dx; R.dy = dy; R.ped = ped; R.lastx = lx; R.lasty = ly;
}

static int vertex(int x, int y)
{
	unsigned h = ((unsigned)x * 2654435761u ^ (unsigned)y * 40503u) & (R.hcap - 1);
	while (R.hash[h] >= 0) {
		int v = R.hash[h];
		if (R.vt[v].x == x && R.vt[v].y == y) return v;
		h = (h + 1) & (R.hcap - 1);
	}
	R.vt = grow(R.vt, &R.capv, R.nv + 1, sizeof(Vtx));
	R.vt[R.nv] = (Vtx){ x, y };
	R.hash[h] = R.nv;
	return R.nv++;
}

static void edge(int a, int b, int road, double cost)
{
	R.ed = grow(R.ed, &R.cape, R.ne + 2, sizeof(Edge));
	R.ed[R.ne++] = (Edge){ a, b, road, cost };
	R.ed[R.ne++] = (Edge){ b, a, road, cost };
}

/* Nearest road edge to (x, y): returns edge index or -1, with the snapped point. */
static int snap(int x, int y, double *px, double *py, double *dist)
{
	int best = -1;
	double bd = 1e300, t;
	for (int e = 0; e < R.ne; e += 2) {
		Vtx a = R.vt[R.ed[e].from], b = R.vt[R.ed[e].to];
		double d = segdist(x, y, a.x, a.y, b.x, b.y, &t);
		if (d < bd) { bd = d; best = e; *px = a.x + (b.x - a.x) * t; *py = a.y + (b.y - a.y) * t; }
	}
	*dist = bd;
	return best;
}

static void heap_push(double d, int v)
{
	int i = R.nheap;
	R.heap = grow(R.heap, &R.capheap, R.nheap + 1, sizeof(HeapE));
	R.nheap++;
	while (i > 0 && R.heap[(i - 1) / 2].d > d) { R.heap[i] = R.heap[(i - 1) / 2]; i = (i - 1) / 2; }
	R.heap[i].d = d;
	R.heap[i].v = v;
}

static HeapE heap_pop(void)
{
	HeapE top = R.heap[0], last = R.heap[--R.nheap];
	int i = 0;
	for (;;) {
		int c = 2 * i + 1;
		if (c >= R.nheap) break;
		if (c + 1 < R.nheap && R.heap[c + 1].d < R.heap[c].d) c++;
		if (R.heap[c].d >= last.d) break;
		R.heap[i] = R.heap[c];
		i = c;
	}
	if (R.nheap > 0) R.heap[i] = last;
	return top;
}

/* Builds the road graph around start and end and starts the search: 0 ok, 1 no start, 2 no end. */
static int route_start(int ped, int x0, int y0, int x1, int y1)
{
	Ents es = { 0 };
	double spx, spy, epx, epy, sd, ed;
	int se, ee;
	long long bx0 = (x0 < x1 ? x0 : x1) - (long long)ROUTE_MARGIN, bx1 = (x0 > x1 ? x0 : x1) + (long long)ROUTE_MARGIN;
	long long by0 = (y0 < y1 ? y0 : y1) - (long long)ROUTE_MARGIN, by1 = (y0 > y1 ? y0 : y1) + (long long)ROUTE_MARGIN;
	char *where = sqlite3_mprintf("e.layer BETWEEN 100 AND %d AND e.maxx>=%lld AND e.minx<=%lld "
		"AND e.maxy>=%lld AND e.miny<=%lld",
		ped ? 199 : 189, bx0, bx1, by0, by1);
	route_free();
	R.lastx = x0; R.lasty = y0;
	for (int i = 0; i < g_ndb; i++) ents_load(&es, i, NULL, where, NULL, NULL);
	sqlite3_free(where);
	int npts = 2;
	for (int i = 0; i < es.n; i++) npts += es.v[i].np / 2;
	for (R.hcap = 64; R.hcap < npts * 2; R.hcap *= 2) ;
	R.hash = malloc(sizeof(int) * R.hcap);
	memset(R.hash, 0xff, sizeof(int) * R.hcap);
	for (int i = 0; i < es.n; i++) {
		Ent *e = &es.v[i];
		R.roads = grow(R.roads, &R.caproads, R.nroads + 1, sizeof(RRoad));
		R.roads[R.nroads] = (RRoad){ e->iddb, e->id, e->nameid, e->name };
		e->name = NULL;
		for (int j = 0; j + 3 < e->np; j += 2) {
			int a = vertex(e->pts[j], e->pts[j + 1]), b = vertex(e->pts[j + 2], e->pts[j + 3]);
			if (a != b) edge(a, b, R.nroads, hypot((double)R.vt[a].x - R.vt[b].x, (double)R.vt[a].y - R.vt[b].y));
		}
		R.nroads++;
	}
	ents_free(&es);
	se = snap(x0, y0, &spx, &spy, &sd);
	if (se < 0 || sd > SNAP_MAX) return 1;
	ee = snap(x1, y1, &epx, &epy, &ed);
	if (ee < 0 || ed > SNAP_MAX) return 2;
	/* virtual start S and end E on their segments; vertices stay apart from the hash */
	Edge s = R.ed[se], e = R.ed[ee];
	R.vt = grow(R.vt, &R.capv, R.nv + 2, sizeof(Vtx));
	R.S = R.nv++; R.E = R.nv++;
	R.vt[R.S] = (Vtx){ (int)lround(spx), (int)lround(spy) };
	R.vt[R.E] = (Vtx){ (int)lround(epx), (int)lround(epy) };
	R.sroad = s.road; R.eroad_ = e.road;
	edge(R.S, s.from, R.sroad, hypot(spx - R.vt[s.from].x, spy - R.vt[s.from].y));
	edge(R.S, s.to, R.sroad, hypot(spx - R.vt[s.to].x, spy - R.vt[s.to].y));
	edge(R.E, e.from, R.eroad_, hypot(epx - R.vt[e.from].x, epy - R.vt[e.from].y));
	edge(R.E, e.to, R.eroad_, hypot(epx - R.vt[e.to].x, epy - R.vt[e.to].y));
	if (se / 2 == ee / 2) edge(R.S, R.E, R.sroad, hypot(spx - epx, spy - epy));
	/* adjacency (CSR) */
	R.off = calloc(R.nv + 1, sizeof(int)); R.adj = malloc(sizeof(int) * (R.ne + 1));
	for (int i = 0; i < R.ne; i++) R.off[R.ed[i].from + 1]++;
	for (int v = 0; v < R.nv; v++) R.off[v + 1] += R.off[v];
	int *fill = calloc(R.nv, sizeof(int));
	for (int i = 0; i < R.ne; i++) R.adj[R.off[R.ed[i].from] + fill[R.ed[i].from]++] = i;
	free(fill); R.dist = malloc(sizeof(double) * R.nv); R.prev = malloc(sizeof(int) * R.nv);
	R.prevroad = malloc(sizeof(int) * R.nv); R.done = calloc(R.nv, 1);
	for (int v = 0; v < R.nv; v++) { R.dist[v] = 1e300; R.prev[v] = -1; }
	R.dist[R.S] = 0;
	heap_push(0, R.S);
	R.cur = -1;
	R.sx = x0; R.sy = y0; R.ex = x1; R.ey = y1; R.active = 1;
	return 0;
}

/* Relaxes a few edges (settling vertices as it goes); true while work is left. */
static int route_step(void)
{
	int k = 1 + R.ne / 2000;
	if (!R.active || R.finished) return 0;
	while (k-- > 0) {
		if (R.cur < 0) {
			HeapE h;
			do {
				if (R.nheap == 0) { R.finished = 1; return 0; }
				h = heap_pop();
			} while (R.done[h.v]);
			R.done[h.v] = 1;
			R.nsettled++;
			if (h.v == R.E) { R.finished = R.found = 1; return 0; }
			R.cur = h.v; R.curi = R.off[h.v];
		}
		if (R.curi < R.off[R.cur + 1]) {
			Edge *e = &R.ed[R.adj[R.curi++]];
			double d = R.dist[R.cur] + e->cost;
			if (d < R.dist[e->to]) {
				R.dist[e->to] = d; R.prev[e->to] = R.cur; R.prevroad[e->to] = e->road;
				heap_push(d, e->to);
			}
		}
		if (R.curi >= R.off[R.cur + 1]) R.cur = -1;
	}
	return 1;
}

static const char *rname(int road)
{
	return road >= 0 && road < R.nroads && R.roads[road].name ? R.roads[road].name : "";
}

/* Builds the RoutingPath. Without a route: points null, or with fallback the straight line
 * from the last start to the kept destination. */
static jobject route_path(JNIEnv *env, int fallback)
{
	jclass pc = findcls(env, PKG "RoutingPath"), lc = findcls(env, PKG "RoutingLeg");
	jclass oc = findcls(env, PKG "RoutingOther");
	jobject path = pc ? newobj(env, pc) : NULL;
	int *pts = NULL, *seg = NULL, n = 0, nl = 0;
	if (!path || !lc || !oc) return path;
	if (R.active && R.found) {
		int m = 0;
		for (int v = R.E; v >= 0; v = R.prev[v]) m++;
		pts = malloc(sizeof(int) * 2 * (m + 2));
		seg = malloc(sizeof(int) * (m + 2));
		if (R.sx != R.vt[R.S].x || R.sy != R.vt[R.S].y) {
			pts[n] = R.sx; pts[n + 1] = R.sy; seg[n / 2] = R.sroad; n += 2;
		}
		int base = n;
		n += 2 * m;
		for (int v = R.E, i = m - 1; v >= 0; v = R.prev[v], i--) {
			pts[base + 2 * i] = R.vt[v].x;
			pts[base + 2 * i + 1] = R.vt[v].y;
			if (i > 0) seg[base / 2 + i - 1] = R.prevroad[v];
		}
		if (R.ex != R.vt[R.E].x || R.ey != R.vt[R.E].y) {
			pts[n] = R.ex; pts[n + 1] = R.ey; seg[n / 2 - 1] = R.eroad_; n += 2;
		}
	} else if (fallback && R.have_dest) {
		int x = R.lastx, y = R.lasty, road = R.active ? R.sroad : -1;
		pts = malloc(sizeof(int) * 4);
		seg = malloc(sizeof(int) * 2);
		pts[0] = x; pts[1] = y; pts[2] = R.dx; pts[3] = R.dy;
		seg[0] = road;
		n = 4;
	} else return path;
	int np = n / 2;
	double *cum = malloc(sizeof(double) * np);
	cum[0] = 0;
	for (int i = 1; i < np; i++)
		cum[i] = cum[i - 1] + hypot((double)pts[2 * i] - pts[2 * i - 2], (double)pts[2 * i + 1] - pts[2 * i - 1]);
	/* legs: runs of segments on one street name */
	int *lstart = malloc(sizeof(int) * np), *lend = malloc(sizeof(int) * np);
	for (int s = 0; s < np - 1; s++) {
		if (s == 0 || strcmp(rname(seg[s]), rname(seg[s - 1]))) { lstart[nl] = s; nl++; }
		lend[nl - 1] = s + 1;
	}
	jobjectArray legs = E(NewObjectArray, nl, lc, NULL);
	int *ids = malloc(sizeof(int) * nl), *idxs = malloc(sizeof(int) * nl);
	int *idn = malloc(sizeof(int) * nl), *dbs = malloc(sizeof(int) * nl);
	for (int l = 0; legs && l < nl; l++) {
		jobject o = newobj(env, lc);
		int b = lend[l], road = seg[lstart[l]], axi[6], na = 0;
		double cross = 0, ax, ay;
		if (!o) continue;
		/* the manoeuvre: up to 30 units before the end of the leg and after it */
		double lin = cum[b] - cum[b - 1], t = lin > 0 ? (lin < 30 ? lin : 30) / lin : 0;
		ax = pts[2 * b] + (pts[2 * b - 2] - pts[2 * b]) * t;
		ay = pts[2 * b + 1] + (pts[2 * b - 1] - pts[2 * b + 1]) * t;
		axi[na++] = (int)lround(ax); axi[na++] = (int)lround(ay);
		axi[na++] = pts[2 * b]; axi[na++] = pts[2 * b + 1];
		if (b < np - 1) {
			double lout = cum[b + 1] - cum[b], u = lout > 0 ? (lout < 30 ? lout : 30) / lout : 0;
			double ix = pts[2 * b] - pts[2 * b - 2], iy = pts[2 * b + 1] - pts[2 * b - 1];
			double ox = pts[2 * b + 2] - pts[2 * b], oy = pts[2 * b + 3] - pts[2 * b + 1];
			axi[na++] = (int)lround(pts[2 * b] + ox * u);
			axi[na++] = (int)lround(pts[2 * b + 1] + oy * u);
			if (lin > 0 && lout > 0) cross = (ix * oy - iy * ox) / (lin * lout);
		}
		seti(env, o, "idname", road >= 0 && road < R.nroads ? R.roads[road].nameid : 0);
		setf(env, o, "distance", (float)cum[b]); sets(env, o, "name", rname(road));
		setz(env, o, "roundabout", 0); setf(env, o, "cross", (float)cross); seti(env, o, "ptx", pts[2 * b]);
		seti(env, o, "pty", pts[2 * b + 1]); seti(env, o, "idx", lstart[l]); seti(env, o, "idxend", b);
		setia(env, o, "axi", axi, na);
		E(SetObjectArrayElement, legs, l, o);
		E(DeleteLocalRef, o);
		ids[l] = road >= 0 && road < R.nroads ? R.roads[road].entid : 0;
		dbs[l] = road >= 0 && road < R.nroads ? R.roads[road].iddb : 0;
		idn[l] = road >= 0 && road < R.nroads ? R.roads[road].nameid : 0;
		idxs[l] = lstart[l];
	}
	setia(env, path, "points", pts, n); setia(env, path, "ids", ids, nl); setia(env, path, "idxs", idxs, nl);
	setia(env, path, "idnames", idn, nl); setia(env, path, "dbs", dbs, nl);
	seto(env, path, "legs", "[L" PKG "RoutingLeg;", legs);
	seto(env, path, "others", "[L" PKG "RoutingOther;", E(NewObjectArray, 0, oc, NULL));
	seti(env, path, "last_idx", 0); setf(env, path, "last_distance", 0);
	setf(env, path, "total_distance", (float)cum[np - 1]);
	free(cum); free(lstart); free(lend); free(ids); free(idxs); free(idn); free(dbs); free(pts); free(seg);
	return path;
}

JNIEXPORT jint FN(routingStart)(JNIEnv *env, jobject self, jboolean ped, jint x0, jint y0, jint x1, jint y1)
{
	R.have_dest = 1; R.dx = x1; R.dy = y1; R.ped = ped;
	int r = route_start(ped, x0, y0, x1, y1);
	if (r) route_free();
	return r;
}

JNIEXPORT jboolean FN(routingStep)(JNIEnv *env, jobject self) { return route_step() ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT jdouble FN(routingProgress)(JNIEnv *env, jobject self)
{
	if (!R.active || R.finished) return 0;
	return 1.0 - (double)R.nsettled / R.nv;
}

JNIEXPORT jobject FN(routingPath)(JNIEnv *env, jobject self) { return R.active ? route_path(env, 0) : NULL; }

JNIEXPORT void FN(routingClose)(JNIEnv *env, jobject self) { route_free(); }

JNIEXPORT jboolean FN(routingRecomputeStart)(JNIEnv *env, jobject self, jint x, jint y)
{
	if (!R.have_dest) return JNI_FALSE;
	if (route_start(R.ped, x, y, R.dx, R.dy)) { route_free(); return JNI_FALSE; }
	return JNI_TRUE;
}

JNIEXPORT jboolean FN(routingRecomputeStep)(JNIEnv *env, jobject self) { return route_step() ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT jobject FN(getPath)(JNIEnv *env, jobject self) { return route_path(env, 1); }

/* ---------------------------------------------------------------- WikiItem */
typedef struct { jlong id; double d; char *s; } WHit;

static int whit_cmp(const void *a, const void *b)
{
	const WHit *p = a, *q = b;
	if (p->s && q->s) {
		int c = strcasecmp(p->s, q->s);
		if (c) return c;
	}
	return p->d < q->d ? -1 : p->d > q->d ? 1 : p->id < q->id ? -1 : p->id > q->id;
}

/* Runs sql (?1..?4 doubles, or ?1 text) on every map: rows (id, lat, lon[, title]). */
static jlongArray wiki_ids(JNIEnv *env, const char *sql, const double *b, int nb, const char *text,
	int withdist, double lat, double lon)
{
	WHit *h = NULL;
	int n = 0, cap = 0;
	jlong *ids;
	jlongArray a;
	for (int i = 0; i < g_ndb; i++) {
		sqlite3_stmt *st = prep(i, sql);
		if (!st) continue;
		for (int k = 0; k < nb; k++) sqlite3_bind_double(st, k + 1, b[k]);
		if (text) sqlite3_bind_text(st, 1, text, -1, SQLITE_TRANSIENT);
		while (sqlite3_step(st) == SQLITE_ROW) {
			h = grow(h, &cap, n + 1, sizeof(WHit));
			h[n].id = ((jlong)i << 32) | (jlong)(unsigned)sqlite3_column_int(st, 0);
			h[n].d = withdist ? haversine(lat, lon, sqlite3_column_double(st, 1), sqlite3_column_double(st, 2)) : 0;
			h[n].s = withdist ? NULL : dupcol(st, 3);
			n++;
		}
		sqlite3_finalize(st);
	}
	if (n) qsort(h, n, sizeof(WHit), whit_cmp);
	ids = malloc(sizeof(jlong) * (n + 1));
	for (int i = 0; i < n; i++) { ids[i] = h[i].id; free(h[i].s); }
	a = jlongs(env, ids, n);
	free(ids); free(h);
	return a;
}

#define WIKI_BOX "SELECT id,lat,lon FROM wiki WHERE lat BETWEEN ?1 AND ?2 AND lon BETWEEN ?3 AND ?4"

JNIEXPORT jlongArray WFN(wikiNear)(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jdouble range)
{
	double b[4] = { lat - range, lat + range, lon - range, lon + range };
	if (!(range >= 0) || !isfinite(lat) || !isfinite(lon)) return jlongs(env, NULL, 0);
	return wiki_ids(env, WIKI_BOX, b, 4, NULL, 1, lat, lon);
}

JNIEXPORT jlongArray WFN(wikiRange)(JNIEnv *env, jclass cls, jdouble s, jdouble w, jdouble n, jdouble e)
{
	double b[4] = { s < n ? s : n, s < n ? n : s, w < e ? w : e, w < e ? e : w };
	return wiki_ids(env, WIKI_BOX, b, 4, NULL, 1, (s + n) / 2, (w + e) / 2);
}

/* Titles containing text over every map, by title; empty text: those within range degrees
 * of (lat, lon), nearest first. */
JNIEXPORT jlongArray WFN(wikiSearchWiki)(JNIEnv *env, jclass cls, jstring jtext, jdouble lat, jdouble lon,
	jdouble range)
{
	char *text = cstr(env, jtext);
	jlongArray a;
	if (!text || !*text) {
		free(text);
		return Java_net_velnerel_wotsdis_WikiItem_wikiNear(env, cls, lat, lon, range);
	}
	a = wiki_ids(env, "SELECT id,lat,lon,title FROM wiki WHERE instr(lower(title), lower(?1)) > 0",
		NULL, 0, text, 0, 0, 0);
	free(text);
	return a;
}

/* Column col of article id (text, NULL when missing). */
/* A statement on the map of id (an article or photo id) with ?1 bound to its id in that map. */
static sqlite3_stmt *prep_id(jlong id, const char *sql)
{
	sqlite3_stmt *st = prep((int)(id >> 32), sql);
	if (st) sqlite3_bind_int64(st, 1, id & 0xFFFFFFFFLL);
	return st;
}

static char *wiki_text(jlong id, const char *sql)
{
	sqlite3_stmt *st = prep_id(id, sql);
	char *r = st && sqlite3_step(st) == SQLITE_ROW ? dupcol(st, 0) : NULL;
	sqlite3_finalize(st);
	return r;
}

static jstring wiki_jtext(JNIEnv *env, jlong id, const char *sql)
{
	char *s = wiki_text(id, sql);
	jstring r = jnew(env, s ? s : "");
	free(s);
	return r;
}

JNIEXPORT jstring WFN(wikiTitle)(JNIEnv *env, jclass cls, jlong id)
{
	return wiki_jtext(env, id, "SELECT title FROM wiki WHERE id=?1");
}

JNIEXPORT jstring WFN(wikiText)(JNIEnv *env, jclass cls, jlong id)
{
	return wiki_jtext(env, id, "SELECT text FROM wiki WHERE id=?1");
}

static double wiki_num(jlong id, const char *sql)
{
	char *s = wiki_text(id, sql);
	double v = s ? atof(s) : 0;
	free(s);
	return v;
}

JNIEXPORT jdouble WFN(wikiLat)(JNIEnv *env, jclass cls, jlong id)
{
	return wiki_num(id, "SELECT lat FROM wiki WHERE id=?1");
}

JNIEXPORT jdouble WFN(wikiLon)(JNIEnv *env, jclass cls, jlong id)
{
	return wiki_num(id, "SELECT lon FROM wiki WHERE id=?1");
}

/* A file name for the photo: "<iddb>_<id>_<name>", the name kept to [A-Za-z0-9._-]. */
static char *photo_link(jlong idphoto)
{
	char *name = wiki_text(idphoto, "SELECT name FROM photos WHERE id=?1"), *r;
	size_t n = name ? strlen(name) : 0;
	r = malloc(n + 48);
	snprintf(r, n + 48, "%d_%lld_%s", (int)(idphoto >> 32), (long long)(idphoto & 0xFFFFFFFFLL),
		name ? name : "photo.png");
	for (char *p = r; *p; p++) if (!isalnum((unsigned char)*p) && !strchr("._-", *p)) *p = '_';
	free(name);
	return r;
}

/* The html, its src="photo:<name>" rewritten to the link prefix plus the photo's link. */
JNIEXPORT jstring WFN(wikiHtml)(JNIEnv *env, jclass cls, jlong id)
{
	char *html = wiki_text(id, "SELECT html FROM wiki WHERE id=?1"), *p, *out;
	size_t cap, n = 0;
	jstring r;
	if (!html) return jnew(env, "");
	cap = strlen(html) + 1;
	out = malloc(cap);
	for (p = html; *p;) {
		char *q = strstr(p, "photo:"), *end, *link = NULL, *name;
		size_t k = q ? (size_t)(q - p) : strlen(p), need;
		for (end = q ? q + 6 : NULL; end && *end && !strchr("\"' >", *end); end++) ;
		if (q) {
			sqlite3_stmt *st = prep((int)(id >> 32), "SELECT id FROM photos WHERE name=?1");
			name = strndup(q + 6, end - q - 6);
			if (st) sqlite3_bind_text(st, 1, name, -1, SQLITE_TRANSIENT);
			if (st && sqlite3_step(st) == SQLITE_ROW)
				link = photo_link((id & ~0xFFFFFFFFLL) | sqlite3_column_int(st, 0));
			sqlite3_finalize(st); free(name);
		}
		need = n + k + (link ? strlen(link) + (g_prefix ? strlen(g_prefix) : 0) : (q ? (size_t)(end - q) : 0)) + 1;
		if (need > cap) { cap = need * 2; out = realloc(out, cap); }
		memcpy(out + n, p, k);
		n += k;
		if (link) {
			n += sprintf(out + n, "%s%s", g_prefix ? g_prefix : "", link);
			free(link);
		} else if (q) { memcpy(out + n, q, end - q); n += end - q; }
		p = q ? end : p + k;
	}
	out[n] = 0;
	r = jnew(env, out);
	free(out); free(html);
	return r;
}

JNIEXPORT jlong WFN(wikiThumb)(JNIEnv *env, jclass cls, jlong id)
{
	jlong p = (jlong)wiki_num(id, "SELECT id FROM photos WHERE wikiid=?1 ORDER BY id LIMIT 1");
	return p ? (id & ~0xFFFFFFFFLL) | p : 0;
}

JNIEXPORT jbyteArray WFN(wikiPhoto)(JNIEnv *env, jclass cls, jlong idphoto)
{
	sqlite3_stmt *st = prep_id(idphoto, "SELECT data FROM photos WHERE id=?1");
	jbyteArray a = NULL;
	if (st && sqlite3_step(st) == SQLITE_ROW) {
		const void *b = sqlite3_column_blob(st, 0);
		int n = sqlite3_column_bytes(st, 0);
		a = E(NewByteArray, b ? n : 0);
		if (a && b && n > 0) E(SetByteArrayRegion, a, 0, n, b);
	}
	sqlite3_finalize(st);
	return a ? a : E(NewByteArray, 0);
}

/* The article's photos: largest first when bySize, else in their order (id). */
JNIEXPORT jlongArray WFN(wikiPhotos)(JNIEnv *env, jclass cls, jlong id, jboolean bySize)
{
	sqlite3_stmt *st = prep_id(id, bySize
		? "SELECT id FROM photos WHERE wikiid=?1 ORDER BY width*height DESC, length(data) DESC, id"
		: "SELECT id FROM photos WHERE wikiid=?1 ORDER BY id");
	jlong *v = NULL;
	int n = 0, cap = 0;
	jlongArray a;
	while (st && sqlite3_step(st) == SQLITE_ROW) {
		v = grow(v, &cap, n + 1, sizeof(jlong));
		v[n++] = (id & ~0xFFFFFFFFLL) | (jlong)(unsigned)sqlite3_column_int(st, 0);
	}
	sqlite3_finalize(st);
	a = jlongs(env, v, n);
	free(v);
	return a;
}

JNIEXPORT jstring WFN(wikiPhotoLink)(JNIEnv *env, jclass cls, jlong idphoto)
{
	char *l = photo_link(idphoto);
	jstring r = jnew(env, l);
	free(l);
	return r;
}

JNIEXPORT void WFN(wikiSetLinkPrefix)(JNIEnv *env, jclass cls, jstring prefix)
{
	free(g_prefix); g_prefix = cstr(env, prefix);
}

/* The article titled title ('_' as ' ', any case): in the map of contextId first, then the
 * others; 0 when none. */
JNIEXPORT jlong WFN(wikiFromTitleAndId)(JNIEnv *env, jclass cls, jstring jtitle, jlong ctx)
{
	char *title = cstr(env, jtitle);
	int first = (int)(ctx >> 32);
	jlong r = 0;
	for (char *p = title; p && *p; p++) if (*p == '_') *p = ' ';
	for (int k = -1; title && !r && k < g_ndb; k++) {
		int i = k < 0 ? first : k;
		if (k >= 0 && i == first) continue;
		sqlite3_stmt *st = prep(i, "SELECT id FROM wiki WHERE lower(replace(title,'_',' '))=lower(trim(?1)) "
			"ORDER BY id LIMIT 1");
		if (st) sqlite3_bind_text(st, 1, title, -1, SQLITE_TRANSIENT);
		if (st && sqlite3_step(st) == SQLITE_ROW) r = ((jlong)i << 32) | (jlong)(unsigned)sqlite3_column_int(st, 0);
		sqlite3_finalize(st);
	}
	free(title);
	return r;
}

JNIEXPORT jint WFN(numDbs)(JNIEnv *env, jclass cls) { return g_ndb; }

