/*
 * comjni.c: the stand-in for the maker's Windows JNI DLL, which can't be had here.
 *
 * It implements the native methods of com.obtenex.comjni and its helpers on Linux, as
 * ../shared/STANDIN.md describes: OLE Automation VARIANTs, BSTRs, safe arrays and CoTaskMem
 * blocks in one arena of its own, whose offsets are the 32-bit pointers that Java keeps;
 * the licence check (always refusing), DllRegisterServer loading, the thread id and a console
 * form of the folder dialog. It creates no COM object: interface and record pointers are opaque.
 */
#define _GNU_SOURCE
#include <jni.h>
#include "com_obtenex_comjni_ComLib.h"
#include "com_obtenex_comjni_Dll.h"
#include "com_obtenex_comjni_NativeMemory.h"
#include "com_obtenex_comjni_SafeArray.h"
#include "com_obtenex_comjni_Variant.h"
#include "com_obtenex_comjni_jcw_IRecordInfoJCW.h"
#include "com_obtenex_comjni_jcw_IUnknownJCW.h"
#include "com_obtenex_winkernel_WinKernel.h"
#include "com_obtenex_winsh_Shell.h"

#include <dlfcn.h>
#include <errno.h>
#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#define JNI(cls, ret, name) JNIEXPORT ret JNICALL Java_com_obtenex_comjni_##cls##_##name

typedef int32_t HRESULT;
#define S_OK                0
#define DISP_E_TYPEMISMATCH ((HRESULT)0x80020005)
#define DISP_E_OVERFLOW     ((HRESULT)0x8002000A)
#define DISP_E_BADINDEX     ((HRESULT)0x8002000B)
#define E_INVALIDARG        ((HRESULT)0x80070057)
#define E_OUTOFMEMORY       ((HRESULT)0x8007000E)
#define E_NOTIMPL           ((HRESULT)0x80004001)

enum {
  VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6, VT_DATE = 7,
  VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12, VT_UNKNOWN = 13,
  VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18, VT_UI4 = 19, VT_I8 = 20, VT_UI8 = 21, VT_INT = 22,
  VT_UINT = 23, VT_HRESULT = 25, VT_LPSTR = 30, VT_LPWSTR = 31, VT_RECORD = 36, VT_CLSID = 72,
  VT_ARRAY = 0x2000, VT_BYREF = 0x4000
};

/* ------------------------------------------------------------------------------------------
 * Errors
 * ------------------------------------------------------------------------------------------ */

static const char *hr_name(HRESULT hr)
{
  switch (hr) {
  case DISP_E_TYPEMISMATCH: return "DISP_E_TYPEMISMATCH";
  case DISP_E_OVERFLOW: return "DISP_E_OVERFLOW";
  case DISP_E_BADINDEX: return "DISP_E_BADINDEX";
  case E_INVALIDARG: return "E_INVALIDARG";
  case E_OUTOFMEMORY: return "E_OUTOFMEMORY";
  case E_NOTIMPL: return "E_NOTIMPL";
  default: return "HRESULT";
  }
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* A failed HRESULT throws, unless a Java exception is already pending. checked: a
 * ComJniException carrying the HRESULT; otherwise an unchecked exception. Returns hr >= 0. */
static int raise(JNIEnv *env, HRESULT hr, int checked)
{
  char msg[64];
  if (hr >= 0)
    return 1;
  if ((*env)->ExceptionCheck(env))
    return 0;
  snprintf(msg, sizeof msg, "%s 0x%08X", hr_name(hr), (unsigned)hr);
  if (checked) {
    jclass c = (*env)->FindClass(env, "com/obtenex/comjni/ComJniException");
    jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;II)V") : NULL;
    jobject e = m ? (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, msg),
                                      (*env)->NewStringUTF(env, "comjni"), hr, 0) : NULL;
    if (e)
      (*env)->Throw(env, e);
  } else {
    throw_new(env, hr == DISP_E_BADINDEX ? "java/lang/IndexOutOfBoundsException"
                   : hr == E_OUTOFMEMORY ? "java/lang/OutOfMemoryError"
                   : "java/lang/IllegalArgumentException", msg);
  }
  return 0;
}
#define ok(hr) raise(env, (hr), 1)
#define uok(hr) raise(env, (hr), 0)

/* ------------------------------------------------------------------------------------------
 * The arena: one mapped region; a pointer is an offset into it, 0 is null. Each block has an
 * 8-byte header (size, state) before it. Freed blocks go to free lists by size.
 * ------------------------------------------------------------------------------------------ */

#define ARENA_SIZE (512u << 20)
#define HDR 8
#define LIVE 0x4C495645u
#define FREED 0x46524545u
#define BIG 513

static unsigned char *arena;
static uint32_t top = HDR;
static uint32_t freelist[BIG + 1];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static uint32_t *hdr(uint32_t off) { return (uint32_t *)(arena + off - HDR); }

static uint32_t arena_alloc(uint64_t n)
{
  uint32_t size, c, off = 0, *prev;
  if (n > ARENA_SIZE / 2)
    return 0;
  size = n ? (uint32_t)((n + 7) & ~7u) : 8;
  c = size <= 4096 ? size / 8 : BIG;
  pthread_mutex_lock(&lock);
  for (prev = &freelist[c]; *prev; prev = (uint32_t *)(arena + *prev)) {
    if (hdr(*prev)[0] >= size) {
      off = *prev;
      *prev = *(uint32_t *)(arena + off);
      break;
    }
  }
  if (!off && (uint64_t)top + HDR + size <= ARENA_SIZE) {
    off = top + HDR;
    hdr(off)[0] = size;
    __atomic_store_n(&top, off + size, __ATOMIC_RELEASE);
  }
  if (off) {
    hdr(off)[1] = LIVE;
    memset(arena + off, 0, hdr(off)[0]);
  }
  pthread_mutex_unlock(&lock);
  return off;
}

static HRESULT arena_free(uint32_t off)
{
  uint32_t c;
  HRESULT hr = E_INVALIDARG;
  pthread_mutex_lock(&lock);
  if (off >= 2 * HDR && off % 8 == 0 && off < top && hdr(off)[1] == LIVE) {
    hdr(off)[1] = FREED;
    c = hdr(off)[0] <= 4096 ? hdr(off)[0] / 8 : BIG;
    *(uint32_t *)(arena + off) = freelist[c];
    freelist[c] = off;
    hr = S_OK;
  }
  pthread_mutex_unlock(&lock);
  return hr;
}

/* The memory at off, if all len bytes lie in the arena's used part; NULL otherwise. */
static void *at(uint32_t off, uint64_t len)
{
  if (off < 2 * HDR || off + len > __atomic_load_n(&top, __ATOMIC_ACQUIRE))
    return NULL;
  return arena + off;
}
#define NEED(p, off, len) do { if (!((p) = at((off), (len)))) return E_INVALIDARG; } while (0)

static uint32_t get32(const void *p) { uint32_t v; memcpy(&v, p, 4); return v; }
static void put32(void *p, uint32_t v) { memcpy(p, &v, 4); }
static jsize jlen(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  arena = mmap(NULL, ARENA_SIZE, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS | MAP_NORESERVE, -1, 0);
  return arena == MAP_FAILED ? JNI_ERR : JNI_VERSION_1_6;
}

JNI(ComLib, jint, coTaskMemAlloc)(JNIEnv *env, jclass c, jint n)
{
  uint32_t p = n < 0 ? 0 : arena_alloc((uint32_t)n);
  uok(n < 0 ? E_INVALIDARG : p ? S_OK : E_OUTOFMEMORY);
  return p;
}

JNI(ComLib, void, coTaskMemFree)(JNIEnv *env, jclass c, jint p)
{
  if (p)
    uok(arena_free(p));
}

/* ------------------------------------------------------------------------------------------
 * Strings: BSTR (byte length, UTF-16LE, NUL; the pointer is to the first character), LPWSTR
 * (UTF-16LE, NUL) and LPSTR (Latin-1, NUL).
 * ------------------------------------------------------------------------------------------ */

static HRESULT str_new(JNIEnv *env, jstring s, int type, uint32_t *out)
{
  jsize i, n;
  uint32_t b, pre = type == VT_BSTR ? 4 : 0;
  *out = 0;
  if (type != VT_BSTR && type != VT_LPWSTR && type != VT_LPSTR)
    return E_INVALIDARG;
  if (!s)
    return S_OK;
  n = (*env)->GetStringLength(env, s);
  if (!(b = arena_alloc(type == VT_LPSTR ? (uint64_t)n + 1 : pre + 2 * (uint64_t)n + 2)))
    return E_OUTOFMEMORY;
  if (type == VT_LPSTR) {
    const jchar *cs = (*env)->GetStringCritical(env, s, NULL);
    for (i = 0; i < n; i++)
      arena[b + i] = cs[i] <= 0xFF ? (unsigned char)cs[i] : '?';
    (*env)->ReleaseStringCritical(env, s, cs);
  } else {
    if (pre)
      put32(arena + b, 2 * n);
    (*env)->GetStringRegion(env, s, 0, n, (jchar *)(arena + b + pre));
  }
  *out = b + pre;
  return S_OK;
}

static jstring str_get(JNIEnv *env, uint32_t p, int type, HRESULT *hr)
{
  unsigned char *s;
  uint64_t n = 0;
  jchar *buf;
  jstring r;
  if (!p)
    return NULL;
  if (type == VT_BSTR) {
    if (!(s = at(p - 4, 4)) || !at(p, get32(s))) {
      *hr = E_INVALIDARG;
      return NULL;
    }
    return (*env)->NewString(env, (const jchar *)(arena + p), get32(s) / 2);
  }
  if (type == VT_LPWSTR) {
    while ((s = at(p, 2 * n + 2)) && (s[2 * n] || s[2 * n + 1]))
      n++;
    if (!s) {
      *hr = E_INVALIDARG;
      return NULL;
    }
    return (*env)->NewString(env, (const jchar *)s, (jsize)n);
  }
  if (type != VT_LPSTR) {
    *hr = E_INVALIDARG;
    return NULL;
  }
  while ((s = at(p, n + 1)) && s[n])
    n++;
  if (!s || !(buf = malloc(2 * n + 2))) {
    *hr = s ? E_OUTOFMEMORY : E_INVALIDARG;
    return NULL;
  }
  for (uint64_t i = 0; i < n; i++)
    buf[i] = s[i];
  r = (*env)->NewString(env, buf, (jsize)n);
  free(buf);
  return r;
}

static HRESULT str_free(uint32_t p, int type)
{
  return !p ? S_OK : arena_free(type == VT_BSTR ? p - 4 : p);
}

/* Writes the strings of v as new strings of the type into the pointer slots at p. */
static HRESULT put_strings(JNIEnv *env, uint32_t p, jobjectArray v, int type)
{
  jsize i, n = jlen(env, v);
  unsigned char *d = at(p, 4 * (uint64_t)n);
  uint32_t b;
  HRESULT hr = !v || !d ? E_INVALIDARG : S_OK;
  for (i = 0; i < n && hr >= 0; i++) {
    jobject s = (*env)->GetObjectArrayElement(env, v, i);
    if ((hr = str_new(env, s, type, &b)) >= 0)
      put32(d + 4 * i, b);
    (*env)->DeleteLocalRef(env, s);
  }
  return hr;
}

/* Frees the n strings (or blocks) that the pointer slots at p hold, and zeroes the slots. */
static HRESULT free_strings(uint32_t p, jint n, int type)
{
  unsigned char *s = n < 0 ? NULL : at(p, 4 * (uint64_t)n);
  HRESULT hr = s ? S_OK : E_INVALIDARG;
  jint i;
  for (i = 0; s && i < n; i++) {
    if (hr >= 0)
      hr = str_free(get32(s + 4 * i), type);
    put32(s + 4 * i, 0);
  }
  return hr;
}

/* Replaces the string in the pointer slot with a new one of the type, freeing the old one. */
static HRESULT replace_str(JNIEnv *env, unsigned char *slot, jstring s, int type)
{
  uint32_t b;
  HRESULT hr = str_new(env, s, type, &b);
  if (hr >= 0) {
    str_free(get32(slot), type);
    put32(slot, b);
  }
  return hr;
}

static HRESULT bstr_dup(uint32_t p, uint32_t *out)
{
  unsigned char *s;
  uint32_t len;
  *out = 0;
  if (!p)
    return S_OK;
  NEED(s, p - 4, 4);
  len = get32(s);
  NEED(s, p, len);
  if (!(*out = arena_alloc(4 + (uint64_t)len + 2)))
    return E_OUTOFMEMORY;
  put32(arena + *out, len);
  memcpy(arena + *out + 4, arena + p, len);
  *out += 4;
  return S_OK;
}

/* ------------------------------------------------------------------------------------------
 * Types. A family groups the types that one Java getter reads, as Variant.getObject groups
 * them; fsize is the size of a value of the family in a VARIANT or a safe array.
 * ------------------------------------------------------------------------------------------ */

enum { F_NONE, F_I1, F_I2, F_I4, F_R4, F_I8, F_R8, F_BOOL, F_BSTR, F_DISP, F_UNK, F_VAR };
static const uint32_t fsize[] = { 0, 1, 2, 4, 4, 8, 8, 2, 4, 4, 4, 16 };

static int family(int vt)
{
  switch (vt) {
  case VT_I1: case VT_UI1: return F_I1;
  case VT_I2: case VT_UI2: return F_I2;
  case VT_I4: case VT_UI4: case VT_INT: case VT_UINT: case VT_ERROR: case VT_HRESULT: return F_I4;
  case VT_R4: return F_R4;
  case VT_I8: case VT_UI8: case VT_CY: return F_I8;
  case VT_R8: case VT_DATE: return F_R8;
  case VT_BOOL: return F_BOOL;
  case VT_BSTR: return F_BSTR;
  case VT_DISPATCH: return F_DISP;
  case VT_UNKNOWN: return F_UNK;
  case VT_VARIANT: return F_VAR;
  default: return F_NONE;
  }
}

/* ------------------------------------------------------------------------------------------
 * VARIANT: vt at 0, the value at 8; VT_RECORD holds the record at 8 and its info at 12.
 * ------------------------------------------------------------------------------------------ */

typedef struct __attribute__((packed)) {
  uint16_t vt, r1, r2, r3;
  union __attribute__((packed)) {
    int8_t i1; int16_t i2; int32_t i4; float r4; int64_t i8; double r8; uint32_t p;
    struct __attribute__((packed)) { uint32_t rec, info; } rec;
  } v;
} VARIANT;

typedef struct __attribute__((packed)) {
  uint32_t magic;
  uint16_t dims, vt;
  uint32_t esize, total;
  struct __attribute__((packed)) { uint32_t n; int32_t lb; } dim[];
} SAFEARRAY;
#define SA_MAGIC 0x53414645u

static HRESULT sa_destroy(uint32_t a);
static HRESULT sa_copy(uint32_t a, uint32_t *out);

static VARIANT *var(uint32_t p) { return at(p, sizeof(VARIANT)); }
#define NEEDVAR(v, p) do { if (!((v) = var(p))) return E_INVALIDARG; } while (0)

/* VariantClear: frees the BSTR or safe array that the VARIANT holds, not what a VT_BYREF
 * points at; interfaces and records are opaque. */
static void vclear(VARIANT *v)
{
  if (v->vt == VT_BSTR)
    str_free(v->v.p, VT_BSTR);
  else if ((v->vt & (VT_ARRAY | VT_BYREF)) == VT_ARRAY)
    sa_destroy(v->v.p);
  memset(v, 0, sizeof *v);
}

/* VariantCopy into d, which is cleared only once the copy has been made. */
static HRESULT vcopy(VARIANT *d, const VARIANT *s)
{
  VARIANT t = *s;
  uint32_t p = t.v.p;
  HRESULT hr = S_OK;
  if (t.vt == VT_BSTR)
    hr = bstr_dup(s->v.p, &p);
  else if ((t.vt & (VT_ARRAY | VT_BYREF)) == VT_ARRAY)
    hr = sa_copy(s->v.p, &p);
  if (hr >= 0) {
    t.v.p = p;
    vclear(d);
    *d = t;
  }
  return hr;
}

static HRESULT vnew(uint32_t *out)
{
  return (*out = arena_alloc(sizeof(VARIANT))) ? S_OK : E_OUTOFMEMORY;
}

/* The value of a VARIANT of family fam, or of its VT_BYREF form, read through. */
static HRESULT vval(uint32_t p, int fam, void **val)
{
  VARIANT *v;
  NEEDVAR(v, p);
  if (family(v->vt & ~VT_BYREF) != fam)
    return DISP_E_TYPEMISMATCH;
  if (v->vt & VT_BYREF)
    NEED(*val, v->v.p, fsize[fam]);
  else
    *val = &v->v;
  return S_OK;
}

/* A VARIANT's value with VT_BYREF read through: a shallow view of what it holds. */
static HRESULT deref(const VARIANT *v, VARIANT *out)
{
  void *p;
  int base = v->vt & ~VT_BYREF;
  if (!(v->vt & VT_BYREF)) {
    *out = *v;
    return S_OK;
  }
  if (base == VT_VARIANT) {
    NEED(p, v->v.p, sizeof(VARIANT));
    return deref(p, out);
  }
  memset(out, 0, sizeof *out);
  out->vt = base;
  NEED(p, v->v.p, (base & VT_ARRAY) ? 4 : fsize[family(base)]);
  memcpy(&out->v, p, (base & VT_ARRAY) ? 4 : fsize[family(base)]);
  return S_OK;
}

/* Sets the VARIANT at p to vt and the value at val, which is of family fam. */
static HRESULT vset(uint32_t p, int vt, int fam, const void *val)
{
  VARIANT *v;
  NEEDVAR(v, p);
  if (family(vt) != fam)
    return DISP_E_TYPEMISMATCH;
  vclear(v);
  v->vt = vt;
  memcpy(&v->v, val, fsize[fam]);
  return S_OK;
}

/* ------------------------------------------------------------------------------------------
 * Safe arrays: a header, the count and lower bound of each dimension, then the elements, the
 * first dimension varying fastest.
 * ------------------------------------------------------------------------------------------ */

static SAFEARRAY *sa(uint32_t a)
{
  SAFEARRAY *h = at(a, sizeof(SAFEARRAY));
  return h && h->magic == SA_MAGIC && at(a, sizeof(SAFEARRAY) + 8u * h->dims) ? h : NULL;
}
#define NEEDSA(h, a) do { if (!((h) = sa(a))) return E_INVALIDARG; } while (0)

static unsigned char *sa_data(SAFEARRAY *h)
{
  return (unsigned char *)h + sizeof(SAFEARRAY) + 8u * h->dims;
}

static HRESULT sa_new(int vt, int dims, const jint *n, const jint *lb, uint32_t *out)
{
  uint64_t total = 1;
  SAFEARRAY *h;
  int d, fam = family(vt);
  if (!fam || dims <= 0 || dims > 0xFFFF)
    return E_INVALIDARG;
  for (d = 0; d < dims; d++) {
    if (n[d] < 0)
      return E_INVALIDARG;
    if ((total *= (uint32_t)n[d]) > ARENA_SIZE)
      return E_OUTOFMEMORY;
  }
  if (!(*out = arena_alloc(sizeof(SAFEARRAY) + 8u * dims + total * fsize[fam])))
    return E_OUTOFMEMORY;
  h = (SAFEARRAY *)(arena + *out);
  h->magic = SA_MAGIC;
  h->dims = dims;
  h->vt = vt;
  h->esize = fsize[fam];
  h->total = (uint32_t)total;
  for (d = 0; d < dims; d++) {
    h->dim[d].n = n[d];
    h->dim[d].lb = lb[d];
  }
  return S_OK;
}

static HRESULT sa_new1(int vt, jint n, uint32_t *out)
{
  jint lb = 0;
  return sa_new(vt, 1, &n, &lb, out);
}

static HRESULT sa_destroy(uint32_t a)
{
  SAFEARRAY *h;
  uint32_t i;
  if (!a)
    return S_OK;
  NEEDSA(h, a);
  for (i = 0; i < h->total; i++) {
    unsigned char *e = sa_data(h) + (uint64_t)i * h->esize;
    if (h->vt == VT_BSTR)
      str_free(get32(e), VT_BSTR);
    else if (h->vt == VT_VARIANT)
      vclear((VARIANT *)e);
  }
  h->magic = 0;
  return arena_free(a);
}

static HRESULT sa_copy(uint32_t a, uint32_t *out)
{
  SAFEARRAY *h, *c;
  uint32_t i, size;
  HRESULT hr = S_OK;
  *out = 0;
  if (!a)
    return S_OK;
  NEEDSA(h, a);
  size = sizeof(SAFEARRAY) + 8u * h->dims + h->total * h->esize;
  if (!(*out = arena_alloc(size)))
    return E_OUTOFMEMORY;
  c = (SAFEARRAY *)(arena + *out);
  memcpy(c, h, size);
  for (i = 0; i < h->total && hr >= 0; i++) {
    unsigned char *s = sa_data(h) + (uint64_t)i * h->esize, *d = sa_data(c) + (uint64_t)i * h->esize;
    if (h->vt == VT_BSTR) {
      uint32_t b = 0;
      hr = bstr_dup(get32(s), &b);
      put32(d, b);
    } else if (h->vt == VT_VARIANT) {
      memset(d, 0, sizeof(VARIANT));
      hr = vcopy((VARIANT *)d, (VARIANT *)s);
    }
  }
  if (hr < 0) {
    memset(sa_data(c) + (uint64_t)i * h->esize, 0, (uint64_t)(h->total - i) * h->esize);
    sa_destroy(*out);
    *out = 0;
  }
  return hr;
}

/* The element of an array of family fam: at the 1-D index, counted from the lower bound of
 * dimension 0 over the flat run of elements, or, when ix is not NULL, at the index of each
 * dimension. */
static HRESULT sa_elem(JNIEnv *env, uint32_t a, int fam, jint index, jintArray ix, unsigned char **e)
{
  SAFEARRAY *h;
  int64_t pos = 0, stride = 1;
  NEEDSA(h, a);
  if (family(h->vt) != fam)
    return DISP_E_TYPEMISMATCH;
  if (!ix) {
    pos = (int64_t)index - h->dim[0].lb;
    if (pos < 0 || pos >= h->total)
      return DISP_E_BADINDEX;
  } else {
    jint d, idx[64];
    if ((*env)->GetArrayLength(env, ix) != h->dims || h->dims > 64)
      return DISP_E_BADINDEX;
    (*env)->GetIntArrayRegion(env, ix, 0, h->dims, idx);
    for (d = 0; d < h->dims; d++) {
      int64_t k = (int64_t)idx[d] - h->dim[d].lb;
      if (k < 0 || k >= h->dim[d].n)
        return DISP_E_BADINDEX;
      pos += k * stride;
      stride *= h->dim[d].n;
    }
  }
  *e = sa_data(h) + pos * h->esize;
  return S_OK;
}

/* The run of *size elements of an array of family fam from the 1-D index, which counts the flat
 * run from the lower bound of dimension 0 (0 is the first element); with to_end a size of 0 runs
 * to the end. */
static HRESULT sa_range(uint32_t a, int fam, jint index, jint *size, int to_end, unsigned char **e)
{
  SAFEARRAY *h;
  int64_t start;
  NEEDSA(h, a);
  if (family(h->vt) != fam)
    return DISP_E_TYPEMISMATCH;
  start = index;
  if (to_end && *size == 0 && start >= 0 && start <= h->total)
    *size = (jint)(h->total - start);
  if (start < 0 || *size < 0 || start + *size > h->total)
    return DISP_E_BADINDEX;
  *e = sa_data(h) + start * h->esize;
  return S_OK;
}

/* ------------------------------------------------------------------------------------------
 * Java arrays to and from runs of native elements. Booleans are 2-byte VARIANT_BOOLs.
 * A source range outside the Java array leaves Java's exception pending.
 * ------------------------------------------------------------------------------------------ */

#define SAME(x) (x)
#define TO_VBOOL(x) ((int16_t)((x) ? -1 : 0))
#define FROM_VBOOL(x) ((jboolean)((x) != 0))

/* Calls X(Name, jt, ct, family, TOC, TOJ) for each Java primitive type. */
#define EACH_PRIMITIVE(X)                                  \
  X(Byte, jbyte, int8_t, F_I1, SAME, SAME)                 \
  X(Short, jshort, int16_t, F_I2, SAME, SAME)              \
  X(Int, jint, int32_t, F_I4, SAME, SAME)                  \
  X(Long, jlong, int64_t, F_I8, SAME, SAME)                \
  X(Float, jfloat, float, F_R4, SAME, SAME)                \
  X(Double, jdouble, double, F_R8, SAME, SAME)             \
  X(Boolean, jboolean, int16_t, F_BOOL, TO_VBOOL, FROM_VBOOL)

#define CONV(Name, jt, ct, fam, TOC, TOJ)                                                     \
  static HRESULT j2c_##Name(JNIEnv *env, jt##Array v, jint src, jint n, unsigned char *d)     \
  {                                                                                           \
    jt *b;                                                                                    \
    jint i;                                                                                   \
    if (!v)                                                                                   \
      return E_INVALIDARG;                                                                    \
    if (n <= 0)                                                                               \
      return n < 0 ? DISP_E_BADINDEX : S_OK;                                                  \
    if (!(b = malloc(n * sizeof(jt))))                                                        \
      return E_OUTOFMEMORY;                                                                   \
    (*env)->Get##Name##ArrayRegion(env, v, src, n, b);                                        \
    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {                                 \
      ct x = TOC(b[i]);                                                                       \
      memcpy(d + i * sizeof(ct), &x, sizeof(ct));                                             \
    }                                                                                         \
    free(b);                                                                                  \
    return (*env)->ExceptionCheck(env) ? E_INVALIDARG : S_OK;                                 \
  }                                                                                           \
  static HRESULT c2j_##Name(JNIEnv *env, const unsigned char *s, jt##Array v, jint n)         \
  {                                                                                           \
    jt *b;                                                                                    \
    jint i;                                                                                   \
    if (n <= 0)                                                                               \
      return S_OK;                                                                            \
    if (!(b = malloc(n * sizeof(jt))))                                                        \
      return E_OUTOFMEMORY;                                                                   \
    for (i = 0; i < n; i++) {                                                                 \
      ct x;                                                                                   \
      memcpy(&x, s + i * sizeof(ct), sizeof(ct));                                             \
      b[i] = TOJ(x);                                                                          \
    }                                                                                         \
    (*env)->Set##Name##ArrayRegion(env, v, 0, n, b);                                          \
    free(b);                                                                                  \
    return S_OK;                                                                              \
  }

EACH_PRIMITIVE(CONV)

/* ------------------------------------------------------------------------------------------
 * Coercion, as VariantChangeType does it: numbers (integers, floating point, CY scaled by
 * 10000), BOOL as -1/0, DATE as its double and to and from BSTR as en-US text, BSTR parsed and
 * formatted, EMPTY as 0, "", false.
 * ------------------------------------------------------------------------------------------ */

enum { N_INT, N_DBL, N_CY };
typedef struct { int kind; int64_t i; double d; } num;

/* DATE counts days from 1899-12-30, so 1970-01-01, where time_t starts, is DATE day 25569. */
#define DATE_EPOCH 25569

/* Text in the forms that date_text writes, as a DATE; 0 when it is not such text. */
static int date_parse(const char *s, double *out)
{
  int mo = 12, d = 30, y = 1899, h = 12, mi = 0, se = 0, k = 0, j = 0;
  char ap = 'A';
  struct tm tm = { 0 };
  time_t t;
  if (sscanf(s, "%d/%d/%d%n", &mo, &d, &y, &k) < 3)
    mo = 12, d = 30, k = 0;
  if (s[k] && sscanf(s + k, "%d:%d:%d %cM%n", &h, &mi, &se, &ap, &j) < 4)
    return 0;
  tm.tm_year = y - 1900;
  tm.tm_mon = mo - 1;
  tm.tm_mday = d;
  t = timegm(&tm);
  if (s[k + j] || mo < 1 || mo > 12 || tm.tm_mday != d || y < 100 || y > 9999 || h < 1 ||
      h > 12 || mi < 0 || mi > 59 || se < 0 || se > 59 || (ap != 'A' && ap != 'P'))
    return 0;
  d = t / 86400 + DATE_EPOCH;
  *out = (h % 12 * 3600 + (ap == 'P') * 43200 + mi * 60 + se) / 86400.0;
  *out = d < 0 ? d - *out : d + *out;
  return 1;
}

/* A DATE as VariantChangeType writes it for en-US: H:MM:SS AM alone on 1899-12-30, M/D/YYYY
 * alone at midnight, else both; seconds rounded to the nearest. */
static HRESULT date_text(double d, char *buf, size_t size)
{
  int64_t c, s;
  time_t t;
  struct tm tm;
  int k = 0;
  if (!(d > -657435 && d < 2958466))
    return E_INVALIDARG;
  s = llround(fabs(d - trunc(d)) * 86400);
  c = (int64_t)trunc(d) + s / 86400;
  s %= 86400;
  t = (c - DATE_EPOCH) * 86400 + s;
  gmtime_r(&t, &tm);
  if (c)
    k = snprintf(buf, size, "%d/%d/%d", tm.tm_mon + 1, tm.tm_mday, tm.tm_year + 1900);
  if (s || !c)
    snprintf(buf + k, size - k, "%s%d:%02d:%02d %cM", c ? " " : "", (tm.tm_hour + 11) % 12 + 1,
             tm.tm_min, tm.tm_sec, tm.tm_hour < 12 ? 'A' : 'P');
  return S_OK;
}

static HRESULT parse_num(uint32_t p, int vt, num *n)
{
  char buf[64], *end;
  unsigned char *s, *l;
  uint32_t len, i, k = 0;
  int digits = 0;
  if (!p) {
    len = 0;
  } else {
    NEED(l, p - 4, 4);
    len = get32(l) / 2;
    NEED(s, p, 2 * (uint64_t)len);
  }
  while (len && arena[p + 2 * (len - 1)] == ' ' && !arena[p + 2 * len - 1])
    len--;
  for (i = 0; i < len && arena[p + 2 * i] == ' ' && !arena[p + 2 * i + 1]; i++)
    ;
  for (; i < len; i++) {
    s = arena + p + 2 * i;
    if (s[1] || k >= sizeof buf - 1)
      return DISP_E_TYPEMISMATCH;
    buf[k++] = s[0];
  }
  buf[k] = 0;
  if (vt == VT_DATE && date_parse(buf, &n->d)) {
    n->kind = N_DBL;
    return S_OK;
  }
  if (vt == VT_BOOL && (!strcasecmp(buf, "true") || !strcasecmp(buf, "false"))) {
    n->kind = N_INT;
    n->i = strcasecmp(buf, "true") ? 0 : -1;
    return S_OK;
  }
  /* sign, digits, a point, digits, an exponent: nothing else */
  for (i = (buf[0] == '+' || buf[0] == '-'); buf[i] >= '0' && buf[i] <= '9'; i++)
    digits++;
  if (buf[i] == '.')
    for (i++; buf[i] >= '0' && buf[i] <= '9'; i++)
      digits++;
  if (digits && (buf[i] == 'e' || buf[i] == 'E')) {
    i += 1 + (buf[i + 1] == '+' || buf[i + 1] == '-');
    if (buf[i] < '0' || buf[i] > '9')
      return DISP_E_TYPEMISMATCH;
    while (buf[i] >= '0' && buf[i] <= '9')
      i++;
  }
  if (!digits || buf[i])
    return DISP_E_TYPEMISMATCH;
  n->kind = N_INT;
  errno = 0;
  n->i = strtoll(buf, &end, 10);
  if (*end || errno) {
    n->kind = N_DBL;
    n->d = strtod(buf, NULL);
  }
  return S_OK;
}

/* The number that the (dereferenced) VARIANT holds. */
static HRESULT to_num(const VARIANT *v, int vt, num *n)
{
  n->kind = N_INT;
  n->i = 0;
  switch (v->vt) {
  case VT_EMPTY: return S_OK;
  case VT_I1: n->i = v->v.i1; return S_OK;
  case VT_UI1: n->i = (uint8_t)v->v.i1; return S_OK;
  case VT_I2: case VT_BOOL: n->i = v->v.i2; return S_OK;
  case VT_UI2: n->i = (uint16_t)v->v.i2; return S_OK;
  case VT_I4: case VT_INT: n->i = v->v.i4; return S_OK;
  case VT_UI4: case VT_UINT: n->i = (uint32_t)v->v.i4; return S_OK;
  case VT_I8: n->i = v->v.i8; return S_OK;
  case VT_UI8:
    if (v->v.i8 < 0) {
      n->kind = N_DBL;
      n->d = (double)(uint64_t)v->v.i8;
    } else {
      n->i = v->v.i8;
    }
    return S_OK;
  case VT_CY: n->kind = N_CY; n->i = v->v.i8; return S_OK;
  case VT_R4: n->kind = N_DBL; n->d = v->v.r4; return S_OK;
  case VT_R8: case VT_DATE: n->kind = N_DBL; n->d = v->v.r8; return S_OK;
  case VT_BSTR: return parse_num(v->v.p, vt, n);
  default: return DISP_E_TYPEMISMATCH;
  }
}

/* A CY's integer part, rounded half to even. */
static int64_t cy_round(int64_t c)
{
  int64_t q = c / 10000, r = c % 10000;
  if (r > 5000 || (r == 5000 && (q & 1)))
    q++;
  else if (r < -5000 || (r == -5000 && (q & 1)))
    q--;
  return q;
}

static HRESULT num_to(num n, int vt, VARIANT *out)
{
  double x;
  int64_t lo, hi;
  memset(out, 0, sizeof *out);
  out->vt = vt;
  switch (vt) {
  case VT_R4:
    x = n.kind == N_DBL ? n.d : n.kind == N_CY ? n.i / 10000.0 : (double)n.i;
    if (isfinite(x) && fabs(x) > FLT_MAX)
      return DISP_E_OVERFLOW;
    out->v.r4 = (float)x;
    return S_OK;
  case VT_R8: case VT_DATE:
    out->v.r8 = n.kind == N_DBL ? n.d : n.kind == N_CY ? n.i / 10000.0 : (double)n.i;
    return S_OK;
  case VT_BOOL:
    out->v.i2 = (n.kind == N_DBL ? n.d != 0 : n.i != 0) ? -1 : 0;
    return S_OK;
  case VT_CY:
    if (n.kind == N_CY) {
      out->v.i8 = n.i;
    } else if (n.kind == N_INT) {
      if (n.i > INT64_MAX / 10000 || n.i < INT64_MIN / 10000)
        return DISP_E_OVERFLOW;
      out->v.i8 = n.i * 10000;
    } else {
      x = rint(n.d * 10000);
      if (!(x >= -9223372036854775808.0 && x < 9223372036854775808.0))
        return DISP_E_OVERFLOW;
      out->v.i8 = (int64_t)x;
    }
    return S_OK;
  case VT_UI8:
    if (n.kind == N_DBL) {
      x = rint(n.d);
      if (!(x >= 0 && x < 18446744073709551616.0))
        return DISP_E_OVERFLOW;
      out->v.i8 = (int64_t)(uint64_t)x;
      return S_OK;
    }
    if (n.kind == N_CY)
      n.i = cy_round(n.i);
    if (n.i < 0)
      return DISP_E_OVERFLOW;
    out->v.i8 = n.i;
    return S_OK;
  case VT_I1: lo = INT8_MIN; hi = INT8_MAX; break;
  case VT_UI1: lo = 0; hi = UINT8_MAX; break;
  case VT_I2: lo = INT16_MIN; hi = INT16_MAX; break;
  case VT_UI2: lo = 0; hi = UINT16_MAX; break;
  case VT_I4: case VT_INT: lo = INT32_MIN; hi = INT32_MAX; break;
  case VT_UI4: case VT_UINT: lo = 0; hi = UINT32_MAX; break;
  case VT_I8: lo = INT64_MIN; hi = INT64_MAX; break;
  default: return DISP_E_TYPEMISMATCH;
  }
  if (n.kind == N_DBL) {
    x = rint(n.d);
    if (!(x >= -9223372036854775808.0 && x < 9223372036854775808.0))
      return DISP_E_OVERFLOW;
    n.i = (int64_t)x;
  } else if (n.kind == N_CY) {
    n.i = cy_round(n.i);
  }
  if (n.i < lo || n.i > hi)
    return DISP_E_OVERFLOW;
  out->v.i8 = n.i;
  return S_OK;
}

static HRESULT ascii_bstr(const char *s, uint32_t *out)
{
  uint32_t i, n = strlen(s);
  if (!(*out = arena_alloc(4 + 2 * n + 2)))
    return E_OUTOFMEMORY;
  put32(arena + *out, 2 * n);
  for (i = 0; i < n; i++)
    arena[*out + 4 + 2 * i] = s[i];
  *out += 4;
  return S_OK;
}

/* The (dereferenced) VARIANT as text. */
static HRESULT to_bstr(const VARIANT *v, uint32_t *out)
{
  char buf[48];
  HRESULT hr;
  int n;
  switch (v->vt) {
  case VT_EMPTY: buf[0] = 0; break;
  case VT_BSTR: return bstr_dup(v->v.p, out);
  case VT_BOOL: strcpy(buf, v->v.i2 ? "True" : "False"); break;
  case VT_I1: snprintf(buf, sizeof buf, "%d", v->v.i1); break;
  case VT_UI1: snprintf(buf, sizeof buf, "%u", (uint8_t)v->v.i1); break;
  case VT_I2: snprintf(buf, sizeof buf, "%d", v->v.i2); break;
  case VT_UI2: snprintf(buf, sizeof buf, "%u", (uint16_t)v->v.i2); break;
  case VT_I4: case VT_INT: snprintf(buf, sizeof buf, "%d", v->v.i4); break;
  case VT_UI4: case VT_UINT: snprintf(buf, sizeof buf, "%u", (uint32_t)v->v.i4); break;
  case VT_I8: snprintf(buf, sizeof buf, "%lld", (long long)v->v.i8); break;
  case VT_UI8: snprintf(buf, sizeof buf, "%llu", (unsigned long long)v->v.i8); break;
  case VT_R4: snprintf(buf, sizeof buf, "%.7G", v->v.r4); break;
  case VT_R8: snprintf(buf, sizeof buf, "%.15G", v->v.r8); break;
  case VT_DATE:
    if ((hr = date_text(v->v.r8, buf, sizeof buf)) < 0)
      return hr;
    break;
  case VT_CY:
    n = snprintf(buf, sizeof buf, "%s%llu.%04llu", v->v.i8 < 0 ? "-" : "",
                 (unsigned long long)(v->v.i8 < 0 ? -(uint64_t)v->v.i8 : (uint64_t)v->v.i8) / 10000,
                 (unsigned long long)(v->v.i8 < 0 ? -(uint64_t)v->v.i8 : (uint64_t)v->v.i8) % 10000);
    while (buf[n - 1] == '0')
      buf[--n] = 0;
    if (buf[n - 1] == '.')
      buf[n - 1] = 0;
    break;
  default: return DISP_E_TYPEMISMATCH;
  }
  return ascii_bstr(buf, out);
}

/* VariantChangeType into out, which is overwritten. */
static HRESULT vchange(uint32_t p, int vt, VARIANT *out)
{
  VARIANT *v, s;
  num n;
  HRESULT hr;
  NEEDVAR(v, p);
  memset(out, 0, sizeof *out);
  if (v->vt == vt)
    return vcopy(out, v);
  if ((hr = deref(v, &s)) < 0)
    return hr;
  if (s.vt == vt)
    return vcopy(out, &s);
  if (vt == VT_EMPTY || vt == VT_NULL) {
    out->vt = vt;
    return S_OK;
  }
  if (vt == VT_BSTR) {
    uint32_t b = 0;
    hr = to_bstr(&s, &b);
    out->vt = VT_BSTR;
    out->v.p = b;
    return hr;
  }
  if ((hr = to_num(&s, vt, &n)) < 0)
    return hr;
  return num_to(n, vt, out);
}

/* ------------------------------------------------------------------------------------------
 * Variant
 * ------------------------------------------------------------------------------------------ */

/* Frees the new VARIANT p when hr failed, and throws. */
static jint vdone(JNIEnv *env, uint32_t p, HRESULT hr)
{
  if (hr >= 0)
    return p;
  if (p)
    arena_free(p);
  ok(hr);
  return 0;
}

/* Moves the VARIANT t into the 16-byte block aux, or into a new block when aux is 0. */
static jint put_aux(JNIEnv *env, uint32_t aux, VARIANT *t, HRESULT hr)
{
  VARIANT *d = NULL;
  if (hr >= 0 && !aux)
    hr = vnew(&aux);
  if (hr >= 0 && !(d = var(aux)))
    hr = E_INVALIDARG;
  if (hr < 0) {
    vclear(t);
    ok(hr);
    return 0;
  }
  *d = *t;
  return aux;
}

JNI(Variant, jint, jniMemAllocByRef)(JNIEnv *env, jclass c, jint n)
{
  uint32_t p = n < 0 ? 0 : arena_alloc((uint32_t)n);
  ok(n < 0 ? E_INVALIDARG : p ? S_OK : E_OUTOFMEMORY);
  return p;
}

JNI(Variant, void, jniMemFreeByRef)(JNIEnv *env, jclass c, jint p)
{
  ok(arena_free(p));
}

JNI(Variant, void, jniRelease)(JNIEnv *env, jclass c, jint p, jint aux)
{
  VARIANT *v;
  HRESULT hr = S_OK;
  if (p) {
    if (!(v = var(p)))
      hr = E_INVALIDARG;
    else {
      vclear(v);
      if (p != aux)
        hr = arena_free(p);
    }
  }
  if (aux && hr >= 0)
    hr = arena_free(aux);
  ok(hr);
}

static jint vcreate_vt(JNIEnv *env, int vt)
{
  uint32_t p;
  HRESULT hr = vnew(&p);
  if (hr >= 0)
    var(p)->vt = vt;
  return vdone(env, p, hr);
}

JNI(Variant, jint, jniCreate)(JNIEnv *env, jclass c) { return vcreate_vt(env, VT_EMPTY); }
JNI(Variant, jint, jniCreateNull)(JNIEnv *env, jclass c) { return vcreate_vt(env, VT_NULL); }

JNI(Variant, jint, jniCopy)(JNIEnv *env, jclass c, jint aux, jint p)
{
  VARIANT t, *s = var(p);
  memset(&t, 0, sizeof t);
  return put_aux(env, aux, &t, s ? vcopy(&t, s) : E_INVALIDARG);
}

JNI(Variant, jint, jniChangeType)(JNIEnv *env, jclass c, jint aux, jint p, jshort vt)
{
  VARIANT t;
  HRESULT hr = vchange(p, (uint16_t)vt, &t);
  return put_aux(env, aux, &t, hr);
}

JNI(Variant, void, jniClear)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  if (ok(v ? S_OK : E_INVALIDARG))
    vclear(v);
}

JNI(Variant, void, jniSetNull)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  if (ok(v ? S_OK : E_INVALIDARG)) {
    vclear(v);
    v->vt = VT_NULL;
  }
}

JNI(Variant, jshort, jniGetVt)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  return ok(v ? S_OK : E_INVALIDARG) ? (jshort)v->vt : 0;
}

/* The value constructors and setters: the value lies in the VARIANT; aux is not used. */
#define CREATE_SET(Name, jt, ct, fam, TOC)                                                     \
  JNI(Variant, jint, jniCreate##Name)(JNIEnv *env, jclass c, jint aux, jt val, jshort vt)     \
  {                                                                                           \
    uint32_t p;                                                                               \
    ct x = TOC(val);                                                                          \
    HRESULT hr = vnew(&p);                                                                    \
    return vdone(env, p, hr >= 0 ? vset(p, (uint16_t)vt, fam, &x) : hr);                      \
  }                                                                                           \
  JNI(Variant, void, jniSet##Name)(JNIEnv *env, jclass c, jint p, jint aux, jt val, jshort vt) \
  {                                                                                           \
    ct x = TOC(val);                                                                          \
    ok(vset(p, (uint16_t)vt, fam, &x));                                                       \
  }
CREATE_SET(Byte, jbyte, int8_t, F_I1, SAME)
CREATE_SET(Short, jshort, int16_t, F_I2, SAME)
CREATE_SET(Int, jint, int32_t, F_I4, SAME)
CREATE_SET(Long, jlong, int64_t, F_I8, SAME)
CREATE_SET(Float, jfloat, float, F_R4, SAME)
CREATE_SET(Double, jdouble, double, F_R8, SAME)
CREATE_SET(BOOL, jboolean, int16_t, F_BOOL, TO_VBOOL)
CREATE_SET(Dispatch, jint, uint32_t, F_DISP, SAME)
CREATE_SET(Unknown, jint, uint32_t, F_UNK, SAME)

static HRESULT vset_bstr(JNIEnv *env, uint32_t p, jstring s, int vt)
{
  uint32_t b;
  HRESULT hr;
  if (family(vt) != F_BSTR)
    return DISP_E_TYPEMISMATCH;
  if (!var(p))
    return E_INVALIDARG;
  if ((hr = str_new(env, s, VT_BSTR, &b)) < 0)
    return hr;
  return vset(p, vt, F_BSTR, &b);
}

JNI(Variant, jint, jniCreateBSTR)(JNIEnv *env, jclass c, jint aux, jstring s, jshort vt)
{
  uint32_t p;
  HRESULT hr = vnew(&p);
  return vdone(env, p, hr >= 0 ? vset_bstr(env, p, s, (uint16_t)vt) : hr);
}

JNI(Variant, void, jniSetBSTR)(JNIEnv *env, jclass c, jint p, jint aux, jstring s, jshort vt)
{
  ok(vset_bstr(env, p, s, (uint16_t)vt));
}

/* The VARIANT holds its own copy of the array; a null array leaves it empty. */
static HRESULT vset_sa(uint32_t p, uint32_t a)
{
  VARIANT *v;
  SAFEARRAY *h = NULL;
  uint32_t copy;
  HRESULT hr;
  NEEDVAR(v, p);
  if (a && !(h = sa(a)))
    return E_INVALIDARG;
  if ((hr = sa_copy(a, &copy)) < 0)
    return hr;
  vclear(v);
  v->vt = h ? VT_ARRAY | h->vt : VT_EMPTY;
  v->v.p = copy;
  return S_OK;
}

JNI(Variant, jint, jniCreateSA)(JNIEnv *env, jclass c, jint aux, jint a)
{
  uint32_t p;
  HRESULT hr = vnew(&p);
  return vdone(env, p, hr >= 0 ? vset_sa(p, a) : hr);
}

JNI(Variant, void, jniSetSA)(JNIEnv *env, jclass c, jint p, jint aux, jint a)
{
  ok(vset_sa(p, a));
}

JNI(Variant, jint, jniCreateVariant)(JNIEnv *env, jclass c, jint aux, jint p)
{
  VARIANT t;
  memset(&t, 0, sizeof t);
  t.vt = VT_VARIANT | VT_BYREF;
  t.v.p = p;
  return put_aux(env, aux, &t, S_OK);
}

/* aux keeps the GUID's 16 bytes; the new VARIANT is a VT_CLSID by reference to them. */
JNI(Variant, jint, jniCreateGuid)(JNIEnv *env, jclass c, jint aux, jobject g, jboolean copy)
{
  unsigned char *d = at(aux, 16);
  uint32_t p = 0;
  HRESULT hr = g && d ? vnew(&p) : E_INVALIDARG;
  if (hr >= 0) {
    jclass gc = (*env)->GetObjectClass(env, g);
    int32_t d1 = (*env)->GetIntField(env, g, (*env)->GetFieldID(env, gc, "data1", "I"));
    int16_t d2 = (*env)->GetShortField(env, g, (*env)->GetFieldID(env, gc, "data2", "S"));
    int16_t d3 = (*env)->GetShortField(env, g, (*env)->GetFieldID(env, gc, "data3", "S"));
    jcharArray d4 = (*env)->GetObjectField(env, g, (*env)->GetFieldID(env, gc, "data4", "[C"));
    jchar b[8] = { 0 };
    jsize i, n = jlen(env, d4) < 8 ? jlen(env, d4) : 8;
    if (n)
      (*env)->GetCharArrayRegion(env, d4, 0, n, b);
    memcpy(d, &d1, 4);
    memcpy(d + 4, &d2, 2);
    memcpy(d + 6, &d3, 2);
    for (i = 0; i < 8; i++)
      d[8 + i] = (unsigned char)b[i];
    var(p)->vt = VT_CLSID;
    var(p)->v.p = aux;
  }
  return vdone(env, p, hr);
}

JNI(Variant, jobject, jniGetGuid)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  unsigned char *g = NULL;
  jchar b[8];
  jcharArray d4;
  jclass gc;
  int32_t d1;
  int16_t d2, d3;
  int i;
  if (!ok(!v ? E_INVALIDARG : v->vt != VT_CLSID ? DISP_E_TYPEMISMATCH : (g = at(v->v.p, 16)) ? S_OK : E_INVALIDARG))
    return NULL;
  memcpy(&d1, g, 4);
  memcpy(&d2, g + 4, 2);
  memcpy(&d3, g + 6, 2);
  for (i = 0; i < 8; i++)
    b[i] = g[8 + i];
  if (!(d4 = (*env)->NewCharArray(env, 8)) || !(gc = (*env)->FindClass(env, "com/obtenex/util/Guid")))
    return NULL;
  (*env)->SetCharArrayRegion(env, d4, 0, 8, b);
  return (*env)->NewObject(env, gc, (*env)->GetMethodID(env, gc, "<init>", "(ISS[C)V"), d1, d2, d3, d4);
}

JNI(Variant, jint, jniCreateByRef)(JNIEnv *env, jclass c, jint ptr)
{
  uint32_t p;
  HRESULT hr = vnew(&p);
  if (hr >= 0) {
    var(p)->vt = VT_BYREF;
    var(p)->v.p = ptr;
  }
  return uok(hr) ? p : 0;
}

JNI(Variant, jint, jniCreateByRefEx)(JNIEnv *env, jclass c, jint aux, jint ptr)
{
  void *slot = at(aux, 4);
  if (!uok(slot ? S_OK : E_INVALIDARG))
    return 0;
  put32(slot, ptr);
  return Java_com_obtenex_comjni_Variant_jniCreateByRef(env, c, aux);
}

JNI(Variant, jint, jniGetByRefContent)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  void *s = NULL;
  HRESULT hr = !v ? E_INVALIDARG : !(v->vt & VT_BYREF) ? DISP_E_TYPEMISMATCH : (s = at(v->v.p, 4)) ? S_OK : E_INVALIDARG;
  return ok(hr) ? (jint)get32(s) : 0;
}

/* getX: the value of its own family, or of its VT_BYREF form. */
#define GET(Name, jt, ct, fam, TOJ)                                     \
  JNI(Variant, jt, jniGet##Name)(JNIEnv *env, jclass c, jint p)        \
  {                                                                    \
    void *val;                                                         \
    ct x = 0;                                                          \
    if (ok(vval(p, fam, &val)))                                        \
      memcpy(&x, val, sizeof x);                                       \
    return TOJ(x);                                                     \
  }
GET(Byte, jbyte, int8_t, F_I1, SAME)
GET(Short, jshort, int16_t, F_I2, SAME)
GET(Int, jint, int32_t, F_I4, SAME)
GET(Long, jlong, int64_t, F_I8, SAME)
GET(Float, jfloat, float, F_R4, SAME)
GET(Double, jdouble, double, F_R8, SAME)
GET(BOOL, jboolean, int16_t, F_BOOL, FROM_VBOOL)
GET(Dispatch, jint, uint32_t, F_DISP, SAME)
GET(Unknown, jint, uint32_t, F_UNK, SAME)

JNI(Variant, jstring, jniGetBSTR)(JNIEnv *env, jclass c, jint p)
{
  void *val;
  HRESULT hr = vval(p, F_BSTR, &val);
  jstring s = hr >= 0 ? str_get(env, get32(val), VT_BSTR, &hr) : NULL;
  return ok(hr) ? s : NULL;
}

JNI(Variant, jint, jniDetachUnknown)(JNIEnv *env, jclass c, jint p)
{
  void *val;
  uint32_t x;
  if (!ok(vval(p, F_UNK, &val)))
    return 0;
  x = get32(val);
  memset(var(p), 0, sizeof(VARIANT));
  return x;
}

JNI(Variant, jint, jniGetRefVariant)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  HRESULT hr = !v ? E_INVALIDARG : v->vt != (VT_VARIANT | VT_BYREF) ? DISP_E_TYPEMISMATCH : S_OK;
  return ok(hr) ? (jint)v->v.p : 0;
}

/* A copy of the VARIANT that a VT_VARIANT|VT_BYREF points at, in aux; 0 for a null pointer. */
JNI(Variant, jint, jniGetVariant)(JNIEnv *env, jclass c, jint aux, jint p)
{
  VARIANT t, *v = var(p), *s;
  memset(&t, 0, sizeof t);
  if (!ok(!v ? E_INVALIDARG : v->vt != (VT_VARIANT | VT_BYREF) ? DISP_E_TYPEMISMATCH : S_OK) || !v->v.p)
    return 0;
  return put_aux(env, aux, &t, (s = var(v->v.p)) ? vcopy(&t, s) : E_INVALIDARG);
}

/* A new copy of the array that the VARIANT holds. */
JNI(Variant, jint, jniGetSA)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p), s;
  uint32_t copy = 0;
  HRESULT hr = !v ? E_INVALIDARG : !(v->vt & VT_ARRAY) ? DISP_E_TYPEMISMATCH : deref(v, &s);
  if (hr >= 0)
    hr = sa_copy(s.v.p, &copy);
  return ok(hr) ? copy : 0;
}

/* toX: coerced as VariantChangeType does. */
#define TO(Name, jt, ct, vt, TOJ)                                      \
  JNI(Variant, jt, jniTo##Name)(JNIEnv *env, jclass c, jint p)         \
  {                                                                    \
    VARIANT t;                                                         \
    ct x = 0;                                                          \
    if (ok(vchange(p, vt, &t)))                                   \
      memcpy(&x, &t.v, sizeof x);                                      \
    return TOJ(x);                                                     \
  }
TO(Byte, jbyte, int8_t, VT_UI1, SAME)
TO(Short, jshort, int16_t, VT_I2, SAME)
TO(Int, jint, int32_t, VT_I4, SAME)
TO(Long, jlong, int64_t, VT_I8, SAME)
TO(Float, jfloat, float, VT_R4, SAME)
TO(Double, jdouble, double, VT_R8, SAME)
TO(BOOL, jboolean, int16_t, VT_BOOL, FROM_VBOOL)

JNI(Variant, jstring, jniToBSTR)(JNIEnv *env, jclass c, jint p)
{
  VARIANT t;
  HRESULT hr = vchange(p, VT_BSTR, &t);
  jstring s = hr >= 0 ? t.v.p ? str_get(env, t.v.p, VT_BSTR, &hr) : (*env)->NewStringUTF(env, "") : NULL;
  if (hr >= 0)
    vclear(&t);
  return ok(hr) ? s : NULL;
}

/* Sets the VARIANT at p to a copy of the one at src; a null src empties it. */
JNI(Variant, void, jniSetVariant)(JNIEnv *env, jclass c, jint p, jint aux, jint src)
{
  VARIANT *d = var(p), *s = var(src);
  if (ok(!d || (src && !s) ? E_INVALIDARG : S_OK)) {
    if (!src)
      vclear(d);
    else
      ok(vcopy(d, s));
  }
}

/* The slot that a VT_BYREF VARIANT of family fam points at. */
static HRESULT vref(uint32_t p, int fam, void **slot)
{
  VARIANT *v;
  NEEDVAR(v, p);
  if (!(v->vt & VT_BYREF) || family(v->vt & ~VT_BYREF) != fam)
    return DISP_E_TYPEMISMATCH;
  NEED(*slot, v->v.p, fsize[fam]);
  return S_OK;
}

#define SETREF(Name, jt, ct, fam, TOC)                                   \
  JNI(Variant, void, jniSetRef##Name)(JNIEnv *env, jclass c, jint p, jt val) \
  {                                                                      \
    void *d;                                                             \
    ct x = TOC(val);                                                     \
    if (ok(vref(p, fam, &d)))                                            \
      memcpy(d, &x, sizeof x);                                           \
  }
SETREF(Byte, jbyte, int8_t, F_I1, SAME)
SETREF(Short, jshort, int16_t, F_I2, SAME)
SETREF(Int, jint, int32_t, F_I4, SAME)
SETREF(Long, jlong, int64_t, F_I8, SAME)
SETREF(Float, jfloat, float, F_R4, SAME)
SETREF(Double, jdouble, double, F_R8, SAME)
SETREF(BOOL, jboolean, int16_t, F_BOOL, TO_VBOOL)
SETREF(Dispatch, jint, uint32_t, F_DISP, SAME)
SETREF(Unknown, jint, uint32_t, F_UNK, SAME)

/* Replaces the BSTR that the by-ref slot holds, freeing the old one. */
JNI(Variant, void, jniSetRefBSTR)(JNIEnv *env, jclass c, jint p, jstring s)
{
  void *d;
  if (ok(vref(p, F_BSTR, &d)))
    ok(replace_str(env, d, s, VT_BSTR));
}

JNI(Variant, void, jniSetRefVariant)(JNIEnv *env, jclass c, jint p, jint src)
{
  void *d;
  VARIANT *s = var(src);
  if (ok(vref(p, F_VAR, &d)) && ok(s ? S_OK : E_INVALIDARG))
    ok(vcopy(d, s));
}

/* Replaces the array that a VT_ARRAY|VT_BYREF slot holds with a copy of a, destroying the old. */
JNI(Variant, void, jniSetRefSA)(JNIEnv *env, jclass c, jint p, jint a)
{
  VARIANT *v = var(p);
  void *d = NULL;
  uint32_t copy;
  HRESULT hr = !v ? E_INVALIDARG
             : (v->vt & (VT_ARRAY | VT_BYREF)) != (VT_ARRAY | VT_BYREF) ? DISP_E_TYPEMISMATCH
             : (d = at(v->v.p, 4)) ? sa_copy(a, &copy) : E_INVALIDARG;
  if (ok(hr)) {
    sa_destroy(get32(d));
    put32(d, copy);
  }
}

JNI(Variant, jint, jniVariantCreateCopy)(JNIEnv *env, jclass c, jint p)
{
  return Java_com_obtenex_comjni_Variant_jniCopy(env, c, 0, p);
}

JNI(Variant, void, jniVariantCopy)(JNIEnv *env, jclass c, jint dest, jint src)
{
  VARIANT *d = var(dest), *s = var(src);
  if (ok(d && s ? S_OK : E_INVALIDARG))
    ok(vcopy(d, s));
}

JNI(Variant, jint, jniGetRecordInfo)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  return ok(!v ? E_INVALIDARG : v->vt != VT_RECORD ? DISP_E_TYPEMISMATCH : S_OK) ? (jint)v->v.rec.info : 0;
}

JNI(Variant, jint, jniGetRecord)(JNIEnv *env, jclass c, jint p)
{
  VARIANT *v = var(p);
  return ok(!v ? E_INVALIDARG : v->vt != VT_RECORD ? DISP_E_TYPEMISMATCH : S_OK) ? (jint)v->v.rec.rec : 0;
}

/* Records are opaque: the VARIANT keeps the two pointers as given. */
JNI(Variant, void, jniSetRecord)(JNIEnv *env, jclass c, jint p, jint info, jint data, jboolean copy)
{
  VARIANT *v = var(p);
  if (uok(v ? S_OK : E_INVALIDARG)) {
    vclear(v);
    v->vt = VT_RECORD;
    v->v.rec.rec = data;
    v->v.rec.info = info;
  }
}

/* C-style arrays: aux holds the elements and the VARIANT is vt|VT_BYREF to aux. */

/* When hr succeeded, a new VARIANT of type vt|VT_BYREF to aux; otherwise throws and gives 0. */
static jint vbyref(JNIEnv *env, int vt, uint32_t aux, HRESULT hr)
{
  uint32_t p = 0;
  if (hr >= 0 && (hr = vnew(&p)) >= 0) {
    var(p)->vt = vt | VT_BYREF;
    var(p)->v.p = aux;
  }
  return vdone(env, p, hr);
}

#define CARRAY(Name, jt, ct, fam, TOC, TOJ)                                                     \
  static jint carray_##Name(JNIEnv *env, jint aux, jt##Array a, int vt)                         \
  {                                                                                            \
    unsigned char *d = at(aux, (uint64_t)jlen(env, a) * sizeof(ct));                            \
    HRESULT hr = family(vt) != fam ? DISP_E_TYPEMISMATCH : !d ? E_INVALIDARG                     \
               : j2c_##Name(env, a, 0, jlen(env, a), d);                                        \
    return vbyref(env, vt, aux, hr);                                                           \
  }                                                                                            \
  static void cvalues_##Name(JNIEnv *env, jint p, jt##Array a)                                  \
  {                                                                                            \
    void *s = NULL;                                                                            \
    VARIANT *v = var(p);                                                                       \
    HRESULT hr = !v ? E_INVALIDARG                                                             \
               : !(v->vt & VT_BYREF) || family(v->vt & ~VT_BYREF) != fam ? DISP_E_TYPEMISMATCH  \
               : (s = at(v->v.p, (uint64_t)jlen(env, a) * sizeof(ct))) ? S_OK : E_INVALIDARG;   \
    ok(hr >= 0 ? c2j_##Name(env, s, a, jlen(env, a)) : hr);                                     \
  }
EACH_PRIMITIVE(CARRAY)

#define CARRAY_JNI(Name, JName, jt)                                                                 \
  JNI(Variant, jint, jniCreate##JName##CArray)(JNIEnv *env, jclass c, jint aux, jt##Array a, jshort vt) \
  {                                                                                                 \
    return carray_##Name(env, aux, a, (uint16_t)vt);                                                \
  }                                                                                                 \
  JNI(Variant, void, jniGet##JName##ArrayValues)(JNIEnv *env, jclass c, jint p, jt##Array a)       \
  {                                                                                                 \
    cvalues_##Name(env, p, a);                                                                      \
  }
CARRAY_JNI(Byte, Byte, jbyte)
CARRAY_JNI(Short, Short, jshort)
CARRAY_JNI(Int, Int, jint)
CARRAY_JNI(Long, Long, jlong)
CARRAY_JNI(Double, Double, jdouble)

JNI(Variant, jint, jniCreateFloatCArray)(JNIEnv *env, jclass c, jint aux, jfloatArray a)
{
  return carray_Float(env, aux, a, VT_R4);
}

JNI(Variant, void, jniGetFloatArrayValues)(JNIEnv *env, jclass c, jint p, jfloatArray a)
{
  cvalues_Float(env, p, a);
}

JNI(Variant, jint, jniCreateBoolCArray)(JNIEnv *env, jclass c, jint aux, jbooleanArray a)
{
  return carray_Boolean(env, aux, a, VT_BOOL);
}

JNI(Variant, void, jniGetBoolArrayValues)(JNIEnv *env, jclass c, jint p, jbooleanArray a)
{
  cvalues_Boolean(env, p, a);
}

JNI(Variant, jint, jniCreateStringCArray)(JNIEnv *env, jclass c, jint aux, jobjectArray a, jshort vt)
{
  jint p = vbyref(env, vt, aux, put_strings(env, aux, a, vt));
  if (!p && a)
    free_strings(aux, jlen(env, a), vt);
  return p;
}

/* Hands the strings to Java, frees them and zeroes their slots. */
JNI(Variant, void, jniDetachStringArrayValues)(JNIEnv *env, jclass c, jint p, jobjectArray a)
{
  VARIANT *v = var(p);
  unsigned char *s = NULL;
  int vt = v ? v->vt & ~VT_BYREF : 0;
  jsize i, n = jlen(env, a);
  HRESULT hr = !v ? E_INVALIDARG
             : !(v->vt & VT_BYREF) || (vt != VT_BSTR && vt != VT_LPSTR && vt != VT_LPWSTR) ? DISP_E_TYPEMISMATCH
             : (s = at(v->v.p, 4 * (uint64_t)n)) ? S_OK : E_INVALIDARG;
  for (i = 0; i < n && hr >= 0; i++) {
    jstring str = str_get(env, get32(s + 4 * i), vt, &hr);
    if (hr >= 0 && !(*env)->ExceptionCheck(env)) {
      (*env)->SetObjectArrayElement(env, a, i, str);
      str_free(get32(s + 4 * i), vt);
      put32(s + 4 * i, 0);
    }
  }
  ok(hr);
}

JNI(Variant, jint, jniCreateUnknownCArray)(JNIEnv *env, jclass c, jint aux, jintArray a, jshort vt)
{
  jsize n = jlen(env, a);
  unsigned char *d = at(aux, 4 * (uint64_t)n);
  int fam = family((uint16_t)vt);
  HRESULT hr = fam != F_UNK && fam != F_DISP ? DISP_E_TYPEMISMATCH : !d ? E_INVALIDARG : j2c_Int(env, a, 0, n, d);
  return vbyref(env, (uint16_t)vt, aux, hr);
}

/* Hands the interface pointers to Java and zeroes their slots. */
JNI(Variant, void, jniDetachUnknownArrayValues)(JNIEnv *env, jclass c, jint p, jintArray a)
{
  VARIANT *v = var(p);
  unsigned char *s = NULL;
  int fam = v ? family(v->vt & ~VT_BYREF) : 0;
  jsize n = jlen(env, a);
  HRESULT hr = !v ? E_INVALIDARG
             : !(v->vt & VT_BYREF) || (fam != F_UNK && fam != F_DISP) ? DISP_E_TYPEMISMATCH
             : (s = at(v->v.p, 4 * (uint64_t)n)) ? c2j_Int(env, s, a, n) : E_INVALIDARG;
  if (ok(hr))
    memset(s, 0, 4 * (size_t)n);
}

/* ------------------------------------------------------------------------------------------
 * SafeArray
 * ------------------------------------------------------------------------------------------ */

JNI(SafeArray, jint, jniCreate)(JNIEnv *env, jclass c, jintArray n, jintArray lb, jshort vt)
{
  jint cn[64], clb[64];
  jsize d = jlen(env, n);
  uint32_t a = 0;
  HRESULT hr = E_INVALIDARG;
  if (n && lb && d == jlen(env, lb) && d <= 64) {
    (*env)->GetIntArrayRegion(env, n, 0, d, cn);
    (*env)->GetIntArrayRegion(env, lb, 0, d, clb);
    hr = sa_new((uint16_t)vt, d, cn, clb, &a);
  }
  return ok(hr) ? a : 0;
}

JNI(SafeArray, jint, jniDestroy)(JNIEnv *env, jclass c, jint a)
{
  ok(sa_destroy(a));
  return 0;
}

JNI(SafeArray, jshort, jnigetvt)(JNIEnv *env, jclass c, jint a)
{
  SAFEARRAY *h = sa(a);
  return ok(h ? S_OK : E_INVALIDARG) ? (jshort)h->vt : 0;
}

static HRESULT sa_dim(uint32_t a, jint dim, SAFEARRAY **h)
{
  NEEDSA(*h, a);
  return dim < 0 || dim >= (*h)->dims ? DISP_E_BADINDEX : S_OK;
}

JNI(SafeArray, jint, jnigetLBound)(JNIEnv *env, jclass c, jint a, jint dim)
{
  SAFEARRAY *h;
  return ok(sa_dim(a, dim, &h)) ? h->dim[dim].lb : 0;
}

JNI(SafeArray, jint, jnigetDim)(JNIEnv *env, jclass c, jint a)
{
  SAFEARRAY *h = sa(a);
  return uok(h ? S_OK : E_INVALIDARG) ? h->dims : 0;
}

JNI(SafeArray, jint, jniGetSize)(JNIEnv *env, jclass c, jint a, jint dim)
{
  SAFEARRAY *h;
  return uok(sa_dim(a, dim, &h)) ? (jint)h->dim[dim].n : 0;
}

JNI(SafeArray, jintArray, jniGetBounds)(JNIEnv *env, jclass c, jint a)
{
  SAFEARRAY *h = sa(a);
  jintArray r;
  jint b[128];
  int d;
  if (!ok(h ? S_OK : E_INVALIDARG) || h->dims > 64 || !(r = (*env)->NewIntArray(env, 2 * h->dims)))
    return NULL;
  for (d = 0; d < h->dims; d++) {
    b[2 * d] = h->dim[d].lb;
    b[2 * d + 1] = h->dim[d].n;
  }
  (*env)->SetIntArrayRegion(env, r, 0, 2 * h->dims, b);
  return r;
}

JNI(SafeArray, jint, jniCopy)(JNIEnv *env, jclass c, jint a)
{
  uint32_t copy = 0;
  return ok(sa(a) ? sa_copy(a, &copy) : E_INVALIDARG) ? copy : 0;
}

/* Sets size elements from the 1-D index to those of the Java array v from src. */
typedef HRESULT (*sa_setter)(JNIEnv *env, uint32_t a, jarray v, jint index, jint size, jint src);

/* A new 1-D array of type vt, which must be of family fam, holding the elements of v. */
static jint sa_create_from(JNIEnv *env, jarray v, int vt, int fam, sa_setter set)
{
  uint32_t a = 0;
  HRESULT hr = !v ? E_INVALIDARG : family(vt) != fam ? DISP_E_TYPEMISMATCH : sa_new1(vt, jlen(env, v), &a);
  if (hr >= 0)
    hr = set(env, a, v, 0, jlen(env, v), 0);
  if (ok(hr))
    return a;
  sa_destroy(a);
  return 0;
}

/* The arrays of a Java primitive type, or of interface pointers, whole and element by element;
 * Conv names the converters and the Java array. */
#define SA_VEC(Name, Conv, jt, ct, fam, TOC, TOJ)                                                \
  static HRESULT sa_set_##Name(JNIEnv *env, uint32_t a, jarray v, jint index, jint size, jint src) \
  {                                                                                            \
    unsigned char *e;                                                                          \
    HRESULT hr = sa_range(a, fam, index, &size, 0, &e);                                        \
    return hr >= 0 ? j2c_##Conv(env, v, src, size, e) : hr;                                    \
  }                                                                                            \
  JNI(SafeArray, jint, jniCreate##Name##Vector)(JNIEnv *env, jclass c, jt##Array v, jshort vt)  \
  {                                                                                            \
    return sa_create_from(env, v, (uint16_t)vt, fam, sa_set_##Name);                           \
  }                                                                                            \
  JNI(SafeArray, void, jniSet##Name##Vector)(JNIEnv *env, jclass c, jint a, jt##Array v,         \
                                              jint index, jint size, jint src, jboolean copy)  \
  {                                                                                            \
    ok(sa_set_##Name(env, a, v, index, size, src));                                            \
  }                                                                                            \
  JNI(SafeArray, jt##Array, jniGet##Name##Vector)(JNIEnv *env, jclass c, jint a, jint index, jint size) \
  {                                                                                            \
    unsigned char *e;                                                                          \
    jt##Array r = NULL;                                                                        \
    HRESULT hr = sa_range(a, fam, index, &size, 1, &e);                                        \
    if (hr >= 0 && (r = (*env)->New##Conv##Array(env, size)))                                 \
      hr = c2j_##Conv(env, e, r, size);                                                        \
    return ok(hr) ? r : NULL;                                                                  \
  }                                                                                            \
  JNI(SafeArray, void, jniSet##Name)(JNIEnv *env, jclass c, jint a, jint i, jt val)            \
  {                                                                                            \
    unsigned char *e;                                                                          \
    ct x = TOC(val);                                                                           \
    if (ok(sa_elem(env, a, fam, i, NULL, &e)))                                                 \
      memcpy(e, &x, sizeof x);                                                                 \
  }                                                                                            \
  JNI(SafeArray, void, jniSet##Name##Ex)(JNIEnv *env, jclass c, jint a, jintArray ix, jt val)  \
  {                                                                                            \
    unsigned char *e;                                                                          \
    ct x = TOC(val);                                                                           \
    if (ok(ix ? sa_elem(env, a, fam, 0, ix, &e) : E_INVALIDARG))                               \
      memcpy(e, &x, sizeof x);                                                                 \
  }                                                                                            \
  JNI(SafeArray, jt, jniGet##Name)(JNIEnv *env, jclass c, jint a, jint i)                      \
  {                                                                                            \
    unsigned char *e;                                                                          \
    ct x = 0;                                                                                  \
    if (ok(sa_elem(env, a, fam, i, NULL, &e)))                                                 \
      memcpy(&x, e, sizeof x);                                                                 \
    return TOJ(x);                                                                             \
  }                                                                                            \
  JNI(SafeArray, jt, jniGet##Name##Ex)(JNIEnv *env, jclass c, jint a, jintArray ix)            \
  {                                                                                            \
    unsigned char *e;                                                                          \
    ct x = 0;                                                                                  \
    if (ok(ix ? sa_elem(env, a, fam, 0, ix, &e) : E_INVALIDARG))                               \
      memcpy(&x, e, sizeof x);                                                                 \
    return TOJ(x);                                                                             \
  }
#define SA_PRIM(Name, jt, ct, fam, TOC, TOJ) SA_VEC(Name, Name, jt, ct, fam, TOC, TOJ)
EACH_PRIMITIVE(SA_PRIM)
SA_VEC(IUnknown, Int, jint, uint32_t, F_UNK, SAME, SAME)
SA_VEC(IDispatch, Int, jint, uint32_t, F_DISP, SAME, SAME)

/* BSTR elements: a setter frees the BSTR that it replaces. */
static HRESULT sa_set_strings(JNIEnv *env, uint32_t a, jarray v, jint index, jint size, jint src)
{
  unsigned char *e;
  jint i;
  HRESULT hr = v ? sa_range(a, F_BSTR, index, &size, 0, &e) : E_INVALIDARG;
  if (hr >= 0 && (src < 0 || (int64_t)src + size > jlen(env, v))) {
    throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "source range outside the array");
    return E_INVALIDARG;
  }
  for (i = 0; i < size && hr >= 0; i++) {
    jobject s = (*env)->GetObjectArrayElement(env, v, src + i);
    hr = replace_str(env, e + 4 * i, s, VT_BSTR);
    (*env)->DeleteLocalRef(env, s);
  }
  return hr;
}

JNI(SafeArray, jint, jniCreateStringVector)(JNIEnv *env, jclass c, jobjectArray v, jshort vt)
{
  return sa_create_from(env, v, (uint16_t)vt, F_BSTR, sa_set_strings);
}

JNI(SafeArray, void, jniSetStringVector)(JNIEnv *env, jclass c, jint a, jobjectArray v, jint index,
                                         jint size, jint src, jboolean copy)
{
  ok(sa_set_strings(env, a, v, index, size, src));
}

JNI(SafeArray, jobjectArray, jniGetStringVector)(JNIEnv *env, jclass c, jint a, jint index, jint size)
{
  unsigned char *e;
  jobjectArray r = NULL;
  jint i;
  HRESULT hr = sa_range(a, F_BSTR, index, &size, 1, &e);
  if (hr >= 0)
    r = (*env)->NewObjectArray(env, size, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (i = 0; r && i < size && hr >= 0; i++) {
    jstring s = str_get(env, get32(e + 4 * i), VT_BSTR, &hr);
    (*env)->SetObjectArrayElement(env, r, i, s);
    (*env)->DeleteLocalRef(env, s);
  }
  return ok(hr) ? r : NULL;
}

JNI(SafeArray, void, jniSetString)(JNIEnv *env, jclass c, jint a, jint i, jstring s)
{
  unsigned char *e;
  HRESULT hr = sa_elem(env, a, F_BSTR, i, NULL, &e);
  ok(hr >= 0 ? replace_str(env, e, s, VT_BSTR) : hr);
}

JNI(SafeArray, void, jniSetStringEx)(JNIEnv *env, jclass c, jint a, jintArray ix, jstring s)
{
  unsigned char *e;
  HRESULT hr = ix ? sa_elem(env, a, F_BSTR, 0, ix, &e) : E_INVALIDARG;
  ok(hr >= 0 ? replace_str(env, e, s, VT_BSTR) : hr);
}

JNI(SafeArray, jstring, jniGetString)(JNIEnv *env, jclass c, jint a, jint i)
{
  unsigned char *e;
  HRESULT hr = sa_elem(env, a, F_BSTR, i, NULL, &e);
  jstring s = hr >= 0 ? str_get(env, get32(e), VT_BSTR, &hr) : NULL;
  return ok(hr) ? s : NULL;
}

JNI(SafeArray, jstring, jniGetStringEx)(JNIEnv *env, jclass c, jint a, jintArray ix)
{
  unsigned char *e;
  HRESULT hr = ix ? sa_elem(env, a, F_BSTR, 0, ix, &e) : E_INVALIDARG;
  jstring s = hr >= 0 ? str_get(env, get32(e), VT_BSTR, &hr) : NULL;
  return ok(hr) ? s : NULL;
}

/* VARIANT elements: setters copy; getters return new copies that the Java Variant adopts. */
static HRESULT put_var(unsigned char *e, uint32_t p)
{
  VARIANT *s = var(p);
  return s ? vcopy((VARIANT *)e, s) : E_INVALIDARG;
}

static HRESULT get_var(unsigned char *e, uint32_t *out)
{
  VARIANT t;
  HRESULT hr;
  memset(&t, 0, sizeof t);
  if ((hr = vcopy(&t, (VARIANT *)e)) >= 0 && (hr = vnew(out)) >= 0)
    *var(*out) = t;
  else
    vclear(&t);
  return hr;
}

static HRESULT sa_set_variants(JNIEnv *env, uint32_t a, jarray v, jint index, jint size, jint src)
{
  unsigned char *e;
  jint i, *p;
  HRESULT hr = v ? sa_range(a, F_VAR, index, &size, 0, &e) : E_INVALIDARG;
  if (hr < 0 || size == 0)
    return hr;
  if (!(p = malloc(size * sizeof(jint))))
    return E_OUTOFMEMORY;
  (*env)->GetIntArrayRegion(env, v, src, size, p);
  for (i = 0; i < size && hr >= 0 && !(*env)->ExceptionCheck(env); i++)
    hr = put_var(e + sizeof(VARIANT) * i, p[i]);
  free(p);
  return hr;
}

JNI(SafeArray, jint, jniCreateVariantVector)(JNIEnv *env, jclass c, jintArray v, jshort vt)
{
  return sa_create_from(env, v, (uint16_t)vt, F_VAR, sa_set_variants);
}

JNI(SafeArray, void, jniSetVariantVector)(JNIEnv *env, jclass c, jint a, jintArray v, jint index,
                                          jint size, jint src, jboolean copy)
{
  ok(sa_set_variants(env, a, v, index, size, src));
}

JNI(SafeArray, jintArray, jniGetVariantVector)(JNIEnv *env, jclass c, jint a, jint index, jint size)
{
  unsigned char *e;
  jintArray r = NULL;
  uint32_t p;
  jint i;
  HRESULT hr = sa_range(a, F_VAR, index, &size, 1, &e);
  if (hr >= 0)
    r = (*env)->NewIntArray(env, size);
  for (i = 0; r && i < size && hr >= 0; i++)
    if ((hr = get_var(e + sizeof(VARIANT) * i, &p)) >= 0)
      (*env)->SetIntArrayRegion(env, r, i, 1, (jint *)&p);
  return ok(hr) ? r : NULL;
}

JNI(SafeArray, void, jniSetVariant)(JNIEnv *env, jclass c, jint a, jint i, jint p)
{
  unsigned char *e;
  HRESULT hr = sa_elem(env, a, F_VAR, i, NULL, &e);
  ok(hr >= 0 ? put_var(e, p) : hr);
}

JNI(SafeArray, void, jniSetVariantEx)(JNIEnv *env, jclass c, jint a, jintArray ix, jint p)
{
  unsigned char *e;
  HRESULT hr = ix ? sa_elem(env, a, F_VAR, 0, ix, &e) : E_INVALIDARG;
  ok(hr >= 0 ? put_var(e, p) : hr);
}

JNI(SafeArray, jint, jniGetVariant)(JNIEnv *env, jclass c, jint a, jint i)
{
  unsigned char *e;
  uint32_t p = 0;
  HRESULT hr = sa_elem(env, a, F_VAR, i, NULL, &e);
  return ok(hr >= 0 ? get_var(e, &p) : hr) ? p : 0;
}

JNI(SafeArray, jint, jniGetVariantEx)(JNIEnv *env, jclass c, jint a, jintArray ix)
{
  unsigned char *e;
  uint32_t p = 0;
  HRESULT hr = ix ? sa_elem(env, a, F_VAR, 0, ix, &e) : E_INVALIDARG;
  return ok(hr >= 0 ? get_var(e, &p) : hr) ? p : 0;
}

/* A String as VB assigns it to a Byte array: a VT_UI1 array of its UTF-16LE bytes. */
JNI(SafeArray, jint, jniCreateVectorFromString)(JNIEnv *env, jclass c, jstring s)
{
  uint32_t a = 0;
  jsize n = s ? (*env)->GetStringLength(env, s) : 0;
  HRESULT hr = s ? sa_new1(VT_UI1, 2 * n, &a) : E_INVALIDARG;
  if (hr >= 0)
    (*env)->GetStringRegion(env, s, 0, n, (jchar *)sa_data(sa(a)));
  return ok(hr) ? a : 0;
}

JNI(SafeArray, jstring, jniGetStringFromVector)(JNIEnv *env, jclass c, jint a)
{
  SAFEARRAY *h = sa(a);
  HRESULT hr = !h ? E_INVALIDARG : family(h->vt) != F_I1 ? DISP_E_TYPEMISMATCH : S_OK;
  return ok(hr) ? (*env)->NewString(env, (const jchar *)sa_data(h), h->total / 2) : NULL;
}

/* ------------------------------------------------------------------------------------------
 * NativeMemory: buffers are arena blocks; its natives throw unchecked exceptions.
 * ------------------------------------------------------------------------------------------ */

#define NM(ret, name) JNI(NativeMemory, ret, name)

#define NM_PRIM(Name, jt, ct, fam, TOC, TOJ)                                                    \
  NM(jint, jniCoAlloc##Name##s)(JNIEnv *env, jclass c, jt##Array v)                             \
  {                                                                                            \
    jint n = jlen(env, v);                                                                     \
    uint32_t p = arena_alloc((uint64_t)n * sizeof(ct));                                        \
    HRESULT hr = !v ? E_INVALIDARG : !p ? E_OUTOFMEMORY : j2c_##Name(env, v, 0, n, arena + p);  \
    if (uok(hr))                                                                               \
      return p;                                                                                \
    if (p)                                                                                     \
      arena_free(p);                                                                           \
    return 0;                                                                                  \
  }                                                                                            \
  NM(jt, jniGet##Name)(JNIEnv *env, jclass c, jint p)                                          \
  {                                                                                            \
    ct x = 0;                                                                                  \
    void *s = at(p, sizeof x);                                                                 \
    if (uok(s ? S_OK : E_INVALIDARG))                                                          \
      memcpy(&x, s, sizeof x);                                                                 \
    return TOJ(x);                                                                             \
  }                                                                                            \
  NM(void, jniSet##Name)(JNIEnv *env, jclass c, jint p, jt val)                                \
  {                                                                                            \
    ct x = TOC(val);                                                                           \
    void *d = at(p, sizeof x);                                                                 \
    if (uok(d ? S_OK : E_INVALIDARG))                                                          \
      memcpy(d, &x, sizeof x);                                                                 \
  }                                                                                            \
  NM(void, jniGet##Name##s)(JNIEnv *env, jclass c, jint p, jt##Array v, jboolean copy)         \
  {                                                                                            \
    void *s = at(p, (uint64_t)jlen(env, v) * sizeof(ct));                                      \
    uok(!v || !s ? E_INVALIDARG : c2j_##Name(env, s, v, jlen(env, v)));                        \
  }                                                                                            \
  NM(void, jniSet##Name##s)(JNIEnv *env, jclass c, jint p, jt##Array v, jboolean copy)         \
  {                                                                                            \
    void *d = at(p, (uint64_t)jlen(env, v) * sizeof(ct));                                      \
    uok(!v || !d ? E_INVALIDARG : j2c_##Name(env, v, 0, jlen(env, v), d));                     \
  }
EACH_PRIMITIVE(NM_PRIM)

static jint nm_str(JNIEnv *env, jstring s, int type)
{
  uint32_t p = 0;
  uok(str_new(env, s, type, &p));
  return p;
}

NM(jint, jniSysAllocBSTR)(JNIEnv *env, jclass c, jstring s) { return nm_str(env, s, VT_BSTR); }
NM(jint, jniCoAllocLPWSTR)(JNIEnv *env, jclass c, jstring s) { return nm_str(env, s, VT_LPWSTR); }
NM(jint, jniCoAllocLPSTR)(JNIEnv *env, jclass c, jstring s) { return nm_str(env, s, VT_LPSTR); }

static jint nm_strs(JNIEnv *env, jobjectArray v, int type)
{
  uint32_t p = arena_alloc(4 * (uint64_t)jlen(env, v));
  HRESULT hr = !p ? E_OUTOFMEMORY : put_strings(env, p, v, type);
  if (uok(hr))
    return p;
  if (p) {
    free_strings(p, jlen(env, v), type);
    arena_free(p);
  }
  return 0;
}

NM(jint, jniCoAllocBSTRs)(JNIEnv *env, jclass c, jobjectArray v) { return nm_strs(env, v, VT_BSTR); }
NM(jint, jniCoAllocLPWSTRs)(JNIEnv *env, jclass c, jobjectArray v) { return nm_strs(env, v, VT_LPWSTR); }
NM(jint, jniCoAllocLPSTRs)(JNIEnv *env, jclass c, jobjectArray v) { return nm_strs(env, v, VT_LPSTR); }

NM(jstring, jniGetString)(JNIEnv *env, jclass c, jint p, jboolean copy, jshort type)
{
  HRESULT hr = S_OK;
  jstring s = str_get(env, p, type, &hr);
  return uok(hr) ? s : NULL;
}

NM(jstring, jniGetStringAt)(JNIEnv *env, jclass c, jint p, jint i, jshort type)
{
  HRESULT hr = S_OK;
  void *slot = at(p + 4 * i, 4);
  jstring s = slot ? str_get(env, get32(slot), type, &hr) : NULL;
  return uok(slot ? hr : E_INVALIDARG) ? s : NULL;
}

NM(void, jniGetStrings)(JNIEnv *env, jclass c, jint p, jobjectArray v, jboolean copy, jshort type)
{
  jsize i, n = jlen(env, v);
  unsigned char *s = at(p, 4 * (uint64_t)n);
  HRESULT hr = !v || !s ? E_INVALIDARG : S_OK;
  for (i = 0; i < n && hr >= 0; i++) {
    jstring str = str_get(env, get32(s + 4 * i), type, &hr);
    (*env)->SetObjectArrayElement(env, v, i, str);
    (*env)->DeleteLocalRef(env, str);
  }
  uok(hr);
}

NM(void, jniSetStrings)(JNIEnv *env, jclass c, jint p, jobjectArray v, jboolean copy, jshort type)
{
  uok(put_strings(env, p, v, type));
}

NM(void, jniSetStringAt)(JNIEnv *env, jclass c, jint p, jint i, jstring s, jboolean copy, jshort type)
{
  void *slot = at(p + 4 * i, 4);
  uint32_t b;
  if (uok(slot ? str_new(env, s, type, &b) : E_INVALIDARG))
    put32(slot, b);
}

/* Replaces the string in the pointer slot at p, freeing the old one. */
NM(void, jniReplaceString)(JNIEnv *env, jclass c, jint p, jstring s, jshort type)
{
  unsigned char *slot = at(p, 4);
  uok(slot ? replace_str(env, slot, s, type) : E_INVALIDARG);
}

NM(void, jniSetComPtr)(JNIEnv *env, jclass c, jint p, jint ptr, jboolean convert, jboolean addref)
{
  void *slot = at(p, 4);
  if (uok(slot ? S_OK : E_INVALIDARG))
    put32(slot, ptr);
}

NM(void, jniSetComPtrs)(JNIEnv *env, jclass c, jint p, jintArray v, jboolean convert, jboolean addref)
{
  Java_com_obtenex_comjni_NativeMemory_jniSetInts(env, c, p, v, 0);
}

NM(void, jniCoMemFreePtrs)(JNIEnv *env, jclass c, jint p, jint n) { uok(free_strings(p, n, VT_LPWSTR)); }
NM(void, jniFreeBSTRs)(JNIEnv *env, jclass c, jint p, jint n) { uok(free_strings(p, n, VT_BSTR)); }
NM(void, jniFreeBSTR)(JNIEnv *env, jclass c, jint p) { uok(str_free(p, VT_BSTR)); }

/* ------------------------------------------------------------------------------------------
 * COM interfaces: opaque pointers. AddRef and Release do nothing; no record type is known.
 * ------------------------------------------------------------------------------------------ */

JNI(jcw_IUnknownJCW, void, jniAddRef)(JNIEnv *env, jclass c, jint p) {}
JNI(jcw_IUnknownJCW, void, jniRelease)(JNIEnv *env, jclass c, jint p) {}

JNI(jcw_IRecordInfoJCW, jint, jniRecordCreateCopy)(JNIEnv *env, jclass c, jint p, jint src)
{
  ok(E_NOTIMPL);
  return 0;
}

/* ------------------------------------------------------------------------------------------
 * Dll: the licence check, the threading model and DllRegisterServer.
 * ------------------------------------------------------------------------------------------ */

static jint threading_model;

JNI(Dll, void, jniReg)(JNIEnv *env, jclass c, jint key1, jint key2)
{
  throw_new(env, "java/lang/SecurityException", "The registration keys were refused");
}

JNI(Dll, void, jniRunRF)(JNIEnv *env, jclass c, jint key1)
{
  throw_new(env, "java/lang/SecurityException", "The royalty free key was refused");
}

JNI(Dll, void, jniSetTM)(JNIEnv *env, jclass c, jint model)
{
  threading_model = model;
}

/* This library serves no COM class, so registering it has nothing to write. */
JNIEXPORT HRESULT DllRegisterServer(void)
{
  return S_OK;
}

JNI(Dll, void, jniRegisterActiveXDll)(JNIEnv *env, jclass c, jstring name, jboolean replace)
{
  char msg[512];
  const char *path = NULL;
  Dl_info self;
  void *lib;
  HRESULT (*reg)(void);
  HRESULT hr;
  if (name)
    path = (*env)->GetStringUTFChars(env, name, NULL);
  else if (dladdr((void *)DllRegisterServer, &self))
    path = self.dli_fname;
  if (!path || !(lib = dlopen(path, RTLD_NOW | RTLD_LOCAL))) {
    snprintf(msg, sizeof msg, "Cannot load %s", path ? dlerror() : "this library");
  } else {
    if (!(reg = (HRESULT (*)(void))dlsym(lib, "DllRegisterServer")))
      snprintf(msg, sizeof msg, "%s has no DllRegisterServer", path);
    else if ((hr = reg()) < 0)
      snprintf(msg, sizeof msg, "DllRegisterServer of %s failed: 0x%08X", path, (unsigned)hr);
    else
      msg[0] = 0;
    dlclose(lib);
  }
  if (name && path)
    (*env)->ReleaseStringUTFChars(env, name, path);
  if (msg[0])
    throw_new(env, "java/lang/RuntimeException", msg);
}

/* ------------------------------------------------------------------------------------------
 * WinKernel and Shell
 * ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL Java_com_obtenex_winkernel_WinKernel_getCurrentThreadId(JNIEnv *env, jclass c)
{
  return (jint)syscall(SYS_gettid);
}

/* The folder dialog on the console: prints the title (and the initial folder) and reads one
 * line from standard input. An existing folder gives its absolute path, an empty line the
 * initial folder; end of input, or a path that is no folder, gives null, as Cancel would. */
JNIEXPORT jstring JNICALL Java_com_obtenex_winsh_Shell_jniBrowseForFolder(JNIEnv *env, jclass c, jint root,
                                                                          jstring title, jstring initial)
{
  char line[4096], path[8192];
  const char *t = title ? (*env)->GetStringUTFChars(env, title, NULL) : NULL;
  const char *init = initial ? (*env)->GetStringUTFChars(env, initial, NULL) : NULL;
  size_t n = 0;
  ssize_t got = 0;
  struct stat st;
  jstring r = NULL;
  printf("%s\n", t ? t : "");
  if (init)
    printf("[%s]\n", init);
  fflush(stdout);
  while (n < sizeof line - 1 && (got = read(0, line + n, 1)) == 1 && line[n] != '\n')
    n++;
  line[n] = 0;
  if (n && line[n - 1] == '\r')
    line[--n] = 0;
  if (n == 0 && got == 1) {
    r = initial;
  } else if (n) {
    if (line[0] == '/' || !getcwd(path, sizeof path - sizeof line - 1))
      path[0] = 0;
    else
      strcat(path, "/");
    strcat(path, line);
    if (stat(path, &st) == 0 && S_ISDIR(st.st_mode))
      r = (*env)->NewStringUTF(env, path);
  }
  if (t)
    (*env)->ReleaseStringUTFChars(env, title, t);
  if (init)
    (*env)->ReleaseStringUTFChars(env, initial, init);
  return r;
}
