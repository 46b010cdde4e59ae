/*
 * Gives each user-facing text entry a fixed integer ID and keeps a parallel table of those IDs'
 * names, so code can pass cheap integers around and still turn one back into its name. Nested
 * object string numbers its constants 0, 1, 2 and so on up to 548 with no gaps, and stringNames
 * lists the same names in the same order, so an ID doubles as an index into that array. Plural
 * entries sit in object plurals, well above the string range, with their own name array. Nothing
 * here computes anything at run time beyond building the two arrays when R is first used.
 */
package com.allelio.app

/**
 * Top-level holder for all the ID tables. Being an object, it is created once on first access, and
 * that is when the two name arrays are built. The const members in the nested objects are
 * compile-time constants, so Kotlin copies their values into calling code. After any renumbering,
 * every user must be recompiled or it will keep the old numbers.
 */
object R {
    /**
     * Each constant's value is its position in declaration order, and the hex doc comment above it
     * states the same number in base 16. The rule to keep is that R.string.x equals the index of
     * "x" in stringNames. For example, st_failed is 13 and stringNames[13] is "st_failed".
     * hud_hint is 548, the last slot of the 549-element array. A new entry must take the next free
     * value, 549, and be appended to stringNames at the matching position. Inserting one in the
     * middle would shift every later ID and index together.
     */
    object string {
        /** 0x0 */
        const val app_name: Int = 0

        /** 0x1 */
        const val tab_dash: Int = 1

        /** 0x2 */
        const val tab_errors: Int = 2

        /** 0x3 */
        const val tab_sensors: Int = 3

        /** 0x4 */
        const val tab_trip: Int = 4

        /** 0x5 */
        const val tab_more: Int = 5

        /** 0x6 */
        const val help: Int = 6

        /** 0x7 */
        const val help_title: Int = 7

        /** 0x8 */
        const val help_text: Int = 8

        /** 0x9 */
        const val st_idle: Int = 9

        /** 0xa */
        const val st_scanning: Int = 10

        /** 0xb */
        const val st_connecting: Int = 11

        /** 0xc */
        const val st_init: Int = 12

        /** 0xd */
        const val st_failed: Int = 13

        /** 0xe */
        const val st_hint: Int = 14

        /** 0xf */
        const val no_bluetooth: Int = 15

        /** 0x10 */
        const val need_bt_perm: Int = 16

        /** 0x11 */
        const val allow: Int = 17

        /** 0x12 */
        const val bt_off: Int = 18

        /** 0x13 */
        const val turn_on: Int = 19

        /** 0x14 */
        const val found_nearby: Int = 20

        /** 0x15 */
        const val rescan: Int = 21

        /** 0x16 */
        const val no_devices: Int = 22

        /** 0x17 */
        const val pair_hint: Int = 23

        /** 0x18 */
        const val paired: Int = 24

        /** 0x19 */
        const val other_devices: Int = 25

        /** 0x1a */
        const val hide_other_devices: Int = 26

        /** 0x1b */
        const val wifi_hint: Int = 27

        /** 0x1c */
        const val ip_address: Int = 28

        /** 0x1d */
        const val port: Int = 29

        /** 0x1e */
        const val open_wifi_settings: Int = 30

        /** 0x1f */
        const val usb_soon: Int = 31

        /** 0x20 */
        const val my_car: Int = 32

        /** 0x21 */
        const val car_n: Int = 33

        /** 0x22 */
        const val demo_car: Int = 34

        /** 0x23 */
        const val vin_auto: Int = 35

        /** 0x24 */
        const val vin_unknown: Int = 36

        /** 0x25 */
        const val change: Int = 37

        /** 0x26 */
        const val connect: Int = 38

        /** 0x27 */
        const val cancel: Int = 39

        /** 0x28 */
        const val demo_mode: Int = 40

        /** 0x29 */
        const val without_connection: Int = 41

        /** 0x2a */
        const val ok: Int = 42

        /** 0x2b */
        const val save: Int = 43

        /** 0x2c */
        const val delete: Int = 44

        /** 0x2d */
        const val back: Int = 45

        /** 0x2e */
        const val car_name: Int = 46

        /** 0x2f */
        const val err_ecu: Int = 47

        /** 0x30 */
        const val err_connect: Int = 48

        /** 0x31 */
        const val err_lost: Int = 49

        /** 0x32 */
        const val err_read: Int = 50

        /** 0x33 */
        const val not_connected: Int = 51

        /** 0x34 */
        const val tap_to_connect: Int = 52

        /** 0x35 */
        const val connected_rate: Int = 53

        /** 0x36 */
        const val demo: Int = 54

        /** 0x37 */
        const val t_coolant: Int = 55

        /** 0x38 */
        const val battery: Int = 56

        /** 0x39 */
        const val v_charging: Int = 57

        /** 0x3a */
        const val v_engine_off: Int = 58

        /** 0x3b */
        const val v_low: Int = 59

        /** 0x3c */
        const val t_load: Int = 60

        /** 0x3d */
        const val t_consumption: Int = 61

        /** 0x3e */
        const val avg_value: Int = 62

        /** 0x3f */
        const val no_fuel_data: Int = 63

        /** 0x40 */
        const val tap_to_view: Int = 64

        /** 0x41 */
        const val no_errors_short: Int = 65

        /** 0x42 */
        const val scan: Int = 66

        /** 0x43 */
        const val mil_on: Int = 67

        /** 0x44 */
        const val mil_off: Int = 68

        /** 0x45 */
        const val codes_summary: Int = 69

        /** 0x46 */
        const val checked_at: Int = 70

        /** 0x47 */
        const val tab_stored: Int = 71

        /** 0x48 */
        const val tab_pending: Int = 72

        /** 0x49 */
        const val tab_permanent: Int = 73

        /** 0x4a */
        const val tab_history: Int = 74

        /** 0x4b */
        const val no_codes: Int = 75

        /** 0x4c */
        const val not_scanned: Int = 76

        /** 0x4d */
        const val sev_high: Int = 77

        /** 0x4e */
        const val sev_mid: Int = 78

        /** 0x4f */
        const val sev_low: Int = 79

        /** 0x50 */
        const val what_to_do: Int = 80

        /** 0x51 */
        const val hide: Int = 81

        /** 0x52 */
        const val no_causes: Int = 82

        /** 0x53 */
        const val freeze_frame: Int = 83

        /** 0x54 */
        const val freeze_title: Int = 84

        /** 0x55 */
        const val freeze_explain: Int = 85

        /** 0x56 */
        const val freeze_none: Int = 86

        /** 0x57 */
        const val pending_note: Int = 87

        /** 0x58 */
        const val history_empty: Int = 88

        /** 0x59 */
        const val clear: Int = 89

        /** 0x5a */
        const val clear_title: Int = 90

        /** 0x5b */
        const val clear_text: Int = 91

        /** 0x5c */
        const val cleared_ok: Int = 92

        /** 0x5d */
        const val cleared_fail: Int = 93

        /** 0x5e */
        const val report_pdf: Int = 94

        /** 0x5f */
        const val report_saved: Int = 95

        /** 0x60 */
        const val save_failed: Int = 96

        /** 0x61 */
        const val saved_downloads: Int = 97

        /** 0x62 */
        const val n_available: Int = 98

        /** 0x63 */
        const val search_sensor: Int = 99

        /** 0x64 */
        const val favorites: Int = 100

        /** 0x65 */
        const val all: Int = 101

        /** 0x66 */
        const val grp_engine: Int = 102

        /** 0x67 */
        const val grp_fuel: Int = 103

        /** 0x68 */
        const val grp_air: Int = 104

        /** 0x69 */
        const val grp_exhaust: Int = 105

        /** 0x6a */
        const val grp_other: Int = 106

        /** 0x6b */
        const val fav_empty: Int = 107

        /** 0x6c */
        const val nothing_found: Int = 108

        /** 0x6d */
        const val out_of_range: Int = 109

        /** 0x6e */
        const val record: Int = 110

        /** 0x6f */
        const val stop_rec: Int = 111

        /** 0x70 */
        const val pid_rpm: Int = 112

        /** 0x71 */
        const val pid_speed: Int = 113

        /** 0x72 */
        const val pid_coolant: Int = 114

        /** 0x73 */
        const val pid_load: Int = 115

        /** 0x74 */
        const val pid_timing: Int = 116

        /** 0x75 */
        const val pid_oil_temp: Int = 117

        /** 0x76 */
        const val pid_runtime: Int = 118

        /** 0x77 */
        const val pid_stft1: Int = 119

        /** 0x78 */
        const val pid_ltft1: Int = 120

        /** 0x79 */
        const val pid_stft2: Int = 121

        /** 0x7a */
        const val pid_ltft2: Int = 122

        /** 0x7b */
        const val pid_fuel_pressure: Int = 123

        /** 0x7c */
        const val pid_fuel_level: Int = 124

        /** 0x7d */
        const val pid_fuel_rate: Int = 125

        /** 0x7e */
        const val pid_maf: Int = 126

        /** 0x7f */
        const val pid_throttle: Int = 127

        /** 0x80 */
        const val pid_map: Int = 128

        /** 0x81 */
        const val pid_iat: Int = 129

        /** 0x82 */
        const val pid_baro: Int = 130

        /** 0x83 */
        const val pid_ambient: Int = 131

        /** 0x84 */
        const val pid_o2_b1s1: Int = 132

        /** 0x85 */
        const val pid_o2_b1s2: Int = 133

        /** 0x86 */
        const val pid_cat_temp: Int = 134

        /** 0x87 */
        const val pid_module_voltage: Int = 135

        /** 0x88 */
        const val pid_dist_mil: Int = 136

        /** 0x89 */
        const val pid_dist_clear: Int = 137

        /** 0x8a */
        const val u_rpm: Int = 138

        /** 0x8b */
        const val u_kmh: Int = 139

        /** 0x8c */
        const val u_mph: Int = 140

        /** 0x8d */
        const val u_c: Int = 141

        /** 0x8e */
        const val u_f: Int = 142

        /** 0x8f */
        const val u_pct: Int = 143

        /** 0x90 */
        const val u_v: Int = 144

        /** 0x91 */
        const val u_gps: Int = 145

        /** 0x92 */
        const val u_kpa: Int = 146

        /** 0x93 */
        const val u_deg: Int = 147

        /** 0x94 */
        const val u_s: Int = 148

        /** 0x95 */
        const val u_km: Int = 149

        /** 0x96 */
        const val u_mi: Int = 150

        /** 0x97 */
        const val u_lph: Int = 151

        /** 0x98 */
        const val u_l: Int = 152

        /** 0x99 */
        const val u_l100: Int = 153

        /** 0x9a */
        const val u_kmpl: Int = 154

        /** 0x9b */
        const val recording_trip: Int = 155

        /** 0x9c */
        const val trip_empty: Int = 156

        /** 0x9d */
        const val last_trip: Int = 157

        /** 0x9e */
        const val distance: Int = 158

        /** 0x9f */
        const val in_way: Int = 159

        /** 0xa0 */
        const val consumption: Int = 160

        /** 0xa1 */
        const val fuel: Int = 161

        /** 0xa2 */
        const val avg_speed: Int = 162

        /** 0xa3 */
        const val week_consumption: Int = 163

        /** 0xa4 */
        const val past_trips: Int = 164

        /** 0xa5 */
        const val total_value: Int = 165

        /** 0xa6 */
        const val readiness: Int = 166

        /** 0xa7 */
        const val o2_test: Int = 167

        /** 0xa8 */
        const val reports: Int = 168

        /** 0xa9 */
        const val my_cars: Int = 169

        /** 0xaa */
        const val appearance: Int = 170

        /** 0xab */
        const val gauge_color: Int = 171

        /** 0xac */
        const val acc_cyan: Int = 172

        /** 0xad */
        const val acc_blue: Int = 173

        /** 0xae */
        const val acc_amber: Int = 174

        /** 0xaf */
        const val acc_red: Int = 175

        /** 0xb0 */
        const val acc_green: Int = 176

        /** 0xb1 */
        const val acc_white: Int = 177

        /** 0xb2 */
        const val language: Int = 178

        /** 0xb3 */
        const val as_phone: Int = 179

        /** 0xb4 */
        const val units: Int = 180

        /** 0xb5 */
        const val adapter_protocol: Int = 181

        /** 0xb6 */
        const val auto: Int = 182

        /** 0xb7 */
        const val auto_connect: Int = 183

        /** 0xb8 */
        const val keep_screen: Int = 184

        /** 0xb9 */
        const val about_line: Int = 185

        /** 0xba */
        const val readiness_explain: Int = 186

        /** 0xbb */
        const val readiness_none: Int = 187

        /** 0xbc */
        const val connect_first: Int = 188

        /** 0xbd */
        const val ready_count: Int = 189

        /** 0xbe */
        const val mon_ready: Int = 190

        /** 0xbf */
        const val mon_not_ready: Int = 191

        /** 0xc0 */
        const val refresh: Int = 192

        /** 0xc1 */
        const val mon_misfire: Int = 193

        /** 0xc2 */
        const val mon_fuel: Int = 194

        /** 0xc3 */
        const val mon_components: Int = 195

        /** 0xc4 */
        const val mon_catalyst: Int = 196

        /** 0xc5 */
        const val mon_heated_catalyst: Int = 197

        /** 0xc6 */
        const val mon_evap: Int = 198

        /** 0xc7 */
        const val mon_secondary_air: Int = 199

        /** 0xc8 */
        const val mon_ac: Int = 200

        /** 0xc9 */
        const val mon_o2: Int = 201

        /** 0xca */
        const val mon_o2_heater: Int = 202

        /** 0xcb */
        const val mon_egr: Int = 203

        /** 0xcc */
        const val mon_nmhc: Int = 204

        /** 0xcd */
        const val mon_nox: Int = 205

        /** 0xce */
        const val mon_boost: Int = 206

        /** 0xcf */
        const val mon_exhaust_sensor: Int = 207

        /** 0xd0 */
        const val mon_pm_filter: Int = 208

        /** 0xd1 */
        const val o2_explain: Int = 209

        /** 0xd2 */
        const val not_supported: Int = 210

        /** 0xd3 */
        const val o2_front_ok: Int = 211

        /** 0xd4 */
        const val o2_front_lazy: Int = 212

        /** 0xd5 */
        const val o2_rear_ok: Int = 213

        /** 0xd6 */
        const val o2_rear_bad: Int = 214

        /** 0xd7 */
        const val reports_explain: Int = 215

        /** 0xd8 */
        const val make_report: Int = 216

        /** 0xd9 */
        const val report_need_scan: Int = 217

        /** 0xda */
        const val saved_files: Int = 218

        /** 0xdb */
        const val no_files: Int = 219

        /** 0xdc */
        const val file_gone: Int = 220

        /** 0xdd */
        const val no_app_to_open: Int = 221

        /** 0xde */
        const val file_report: Int = 222

        /** 0xdf */
        const val file_recording: Int = 223

        /** 0xe0 */
        const val share: Int = 224

        /** 0xe1 */
        const val downloads_folder: Int = 225

        /** 0xe2 */
        const val report_title: Int = 226

        /** 0xe3 */
        const val report_car: Int = 227

        /** 0xe4 */
        const val report_protocol: Int = 228

        /** 0xe5 */
        const val report_live: Int = 229

        /** 0xe6 */
        const val report_footer: Int = 230

        /** 0xe7 */
        const val cars_empty: Int = 231

        /** 0xe8 */
        const val add_car: Int = 232

        /** 0xe9 */
        const val cars_note: Int = 233

        /** 0xea */
        const val delete_car_title: Int = 234

        /** 0xeb */
        const val delete_car_text: Int = 235

        /** 0xec */
        const val use_miles: Int = 236

        /** 0xed */
        const val use_fahrenheit: Int = 237

        /** 0xee */
        const val use_kmpl: Int = 238

        /** 0xef */
        const val last_adapter: Int = 239

        /** 0xf0 */
        const val forget_adapter: Int = 240

        /** 0xf1 */
        const val protocol: Int = 241

        /** 0xf2 */
        const val protocol_explain: Int = 242

        /** 0xf3 */
        const val disconnect: Int = 243

        /** 0xf4 */
        const val obdlink_hint: Int = 244

        /** 0xf5 */
        const val u_min_sec: Int = 245

        /** 0xf6 */
        const val u_hour_min: Int = 246

        /** 0xf7 */
        const val st_protocol: Int = 247

        /** 0xf8 */
        const val conn_log: Int = 248

        /** 0xf9 */
        const val no_codes_log: Int = 249

        /** 0xfa */
        const val tab_archive: Int = 250

        /** 0xfb */
        const val archive_note: Int = 251

        /** 0xfc */
        const val retry: Int = 252

        /** 0xfd */
        const val connecting_short: Int = 253

        /** 0xfe */
        const val ident_title: Int = 254

        /** 0xff */
        const val identify_btn: Int = 255

        /** 0x100 */
        const val ident_busy: Int = 256

        /** 0x101 */
        const val ident_none: Int = 257

        /** 0x102 */
        const val ident_note: Int = 258

        /** 0x103 */
        const val ident_online: Int = 259

        /** 0x104 */
        const val f_make: Int = 260

        /** 0x105 */
        const val f_model: Int = 261

        /** 0x106 */
        const val f_year: Int = 262

        /** 0x107 */
        const val f_engine: Int = 263

        /** 0x108 */
        const val f_displacement: Int = 264

        /** 0x109 */
        const val f_fuel: Int = 265

        /** 0x10a */
        const val f_power: Int = 266

        /** 0x10b */
        const val f_body: Int = 267

        /** 0x10c */
        const val f_size: Int = 268

        /** 0x10d */
        const val f_drive: Int = 269

        /** 0x10e */
        const val f_gearbox: Int = 270

        /** 0x10f */
        const val f_country: Int = 271

        /** 0x110 */
        const val f_ecu: Int = 272

        /** 0x111 */
        const val f_ecu_part: Int = 273

        /** 0x112 */
        const val f_calibration: Int = 274

        /** 0x113 */
        const val f_obd: Int = 275

        /** 0x114 */
        const val year_unknown: Int = 276

        /** 0x115 */
        const val disp_fmt: Int = 277

        /** 0x116 */
        const val power_fmt: Int = 278

        /** 0x117 */
        const val size_fmt: Int = 279

        /** 0x118 */
        const val fuel_diesel: Int = 280

        /** 0x119 */
        const val fuel_petrol: Int = 281

        /** 0x11a */
        const val fuel_hybrid: Int = 282

        /** 0x11b */
        const val fuel_electric: Int = 283

        /** 0x11c */
        const val fuel_lpg: Int = 284

        /** 0x11d */
        const val fuel_cng: Int = 285

        /** 0x11e */
        const val fuel_flex: Int = 286

        /** 0x11f */
        const val body_van: Int = 287

        /** 0x120 */
        const val body_mixto: Int = 288

        /** 0x121 */
        const val body_minibus: Int = 289

        /** 0x122 */
        const val diag_title: Int = 290

        /** 0x123 */
        const val diag_ok: Int = 291

        /** 0x124 */
        const val diag_past: Int = 292

        /** 0x125 */
        const val diag_scope: Int = 293

        /** 0x126 */
        const val diag_none: Int = 294

        /** 0x127 */
        const val diag_codes: Int = 295

        /** 0x128 */
        const val d_limp_t: Int = 296

        /** 0x129 */
        const val d_limp_x: Int = 297

        /** 0x12a */
        const val d_pedal_t: Int = 298

        /** 0x12b */
        const val d_pedal_x: Int = 299

        /** 0x12c */
        const val d_speed_t: Int = 300

        /** 0x12d */
        const val d_speed_x: Int = 301

        /** 0x12e */
        const val d_fuel_t: Int = 302

        /** 0x12f */
        const val d_fuel_x: Int = 303

        /** 0x130 */
        const val d_boost_t: Int = 304

        /** 0x131 */
        const val d_boost_x: Int = 305

        /** 0x132 */
        const val d_air_t: Int = 306

        /** 0x133 */
        const val d_air_x: Int = 307

        /** 0x134 */
        const val d_egr_t: Int = 308

        /** 0x135 */
        const val d_egr_x: Int = 309

        /** 0x136 */
        const val d_injector_t: Int = 310

        /** 0x137 */
        const val d_injector_x: Int = 311

        /** 0x138 */
        const val d_misfire_t: Int = 312

        /** 0x139 */
        const val d_misfire_x: Int = 313

        /** 0x13a */
        const val d_mixture_t: Int = 314

        /** 0x13b */
        const val d_mixture_x: Int = 315

        /** 0x13c */
        const val d_exhaust_t: Int = 316

        /** 0x13d */
        const val d_exhaust_x: Int = 317

        /** 0x13e */
        const val d_glow_t: Int = 318

        /** 0x13f */
        const val d_glow_x: Int = 319

        /** 0x140 */
        const val d_cooling_t: Int = 320

        /** 0x141 */
        const val d_cooling_x: Int = 321

        /** 0x142 */
        const val d_sensor_t: Int = 322

        /** 0x143 */
        const val d_sensor_x: Int = 323

        /** 0x144 */
        const val d_power_t: Int = 324

        /** 0x145 */
        const val d_power_x: Int = 325

        /** 0x146 */
        const val d_gearbox_t: Int = 326

        /** 0x147 */
        const val d_gearbox_x: Int = 327

        /** 0x148 */
        const val d_can_t: Int = 328

        /** 0x149 */
        const val d_can_x: Int = 329

        /** 0x14a */
        const val ecu_title: Int = 330

        /** 0x14b */
        const val ecu_found: Int = 331

        /** 0x14c */
        const val ecu_none: Int = 332

        /** 0x14d */
        const val ecu_engine: Int = 333

        /** 0x14e */
        const val ecu_gearbox: Int = 334

        /** 0x14f */
        const val ecu_abs: Int = 335

        /** 0x150 */
        const val ecu_other: Int = 336

        /** 0x151 */
        const val ecu_addr: Int = 337

        /** 0x152 */
        const val ecu_pids: Int = 338

        /** 0x153 */
        const val ecu_bus: Int = 339

        /** 0x154 */
        const val ecu_how: Int = 340

        /** 0x155 */
        const val ecu_rescan: Int = 341

        /** 0x156 */
        const val ecu_note: Int = 342

        /** 0x157 */
        const val rs_live: Int = 343

        /** 0x158 */
        const val rs_obd: Int = 344

        /** 0x159 */
        const val rs_kwp: Int = 345

        /** 0x15a */
        const val rs_vin: Int = 346

        /** 0x15b */
        const val rs_part: Int = 347

        /** 0x15c */
        const val rs_cal: Int = 348

        /** 0x15d */
        const val rs_codes: Int = 349

        /** 0x15e */
        const val rs_archive: Int = 350

        /** 0x15f */
        const val rs_no_codes: Int = 351

        /** 0x160 */
        const val rs_no_answer: Int = 352

        /** 0x161 */
        const val stg_ecus: Int = 353

        /** 0x162 */
        const val stg_sensors: Int = 354

        /** 0x163 */
        const val stg_vin: Int = 355

        /** 0x164 */
        const val stg_codes: Int = 356

        /** 0x165 */
        const val stg_ident: Int = 357

        /** 0x166 */
        const val diag_mil_nocodes: Int = 358

        /** 0x167 */
        const val on_causes: Int = 359

        /** 0x168 */
        const val on_symptoms: Int = 360

        /** 0x169 */
        const val on_limp: Int = 361

        /** 0x16a */
        const val on_cost: Int = 362

        /** 0x16b */
        const val on_source: Int = 363

        /** 0x16c */
        const val on_auto: Int = 364

        /** 0x16d */
        const val on_loading: Int = 365

        /** 0x16e */
        const val cf_title: Int = 366

        /** 0x16f */
        const val cf_open: Int = 367

        /** 0x170 */
        const val cf_explain: Int = 368

        /** 0x171 */
        const val cf_pick: Int = 369

        /** 0x172 */
        const val cf_all_years: Int = 370

        /** 0x173 */
        const val cf_search: Int = 371

        /** 0x174 */
        const val cf_use_typed: Int = 372

        /** 0x175 */
        const val cf_loading: Int = 373

        /** 0x176 */
        const val cf_pending: Int = 374

        /** 0x177 */
        const val cf_need_model: Int = 375

        /** 0x178 */
        const val cf_offline: Int = 376

        /** 0x179 */
        const val cf_empty: Int = 377

        /** 0x17a */
        const val cf_us_note: Int = 378

        /** 0x17b */
        const val cf_updated: Int = 379

        /** 0x17c */
        const val cf_recalls: Int = 380

        /** 0x17d */
        const val cf_recalls_x: Int = 381

        /** 0x17e */
        const val cf_no_recalls: Int = 382

        /** 0x17f */
        const val cf_dnd: Int = 383

        /** 0x180 */
        const val cf_park: Int = 384

        /** 0x181 */
        const val cf_consequence: Int = 385

        /** 0x182 */
        const val cf_remedy: Int = 386

        /** 0x183 */
        const val cf_problems: Int = 387

        /** 0x184 */
        const val cf_problems_x: Int = 388

        /** 0x185 */
        const val cf_crash_fire: Int = 389

        /** 0x186 */
        const val cf_tsb: Int = 390

        /** 0x187 */
        const val cf_tsb_x: Int = 391

        /** 0x188 */
        const val cf_specs: Int = 392

        /** 0x189 */
        const val cf_show_all: Int = 393

        /** 0x18a */
        const val cf_cyl: Int = 394

        /** 0x18b */
        const val cf_kg: Int = 395

        /** 0x18c */
        const val cf_mot_title: Int = 396

        /** 0x18d */
        const val cf_mot_x: Int = 397

        /** 0x18e */
        const val cf_mot_fail: Int = 398

        /** 0x18f */
        const val cf_mot_worse: Int = 399

        /** 0x190 */
        const val cf_mot_better: Int = 400

        /** 0x191 */
        const val cf_mot_same: Int = 401

        /** 0x192 */
        const val cf_mot_km: Int = 402

        /** 0x193 */
        const val cf_mot_engines: Int = 403

        /** 0x194 */
        const val cf_mot_basis: Int = 404

        /** 0x195 */
        const val cf_mot_often: Int = 405

        /** 0x196 */
        const val cf_recalls_n: Int = 406

        /** 0x197 */
        const val cf_src_eu: Int = 407

        /** 0x198 */
        const val cf_src_us: Int = 408

        /** 0x199 */
        const val cf_region_eu: Int = 409

        /** 0x19a */
        const val cf_region_us: Int = 410

        /** 0x19b */
        const val cf_region_eu_x: Int = 411

        /** 0x19c */
        const val cf_region_us_x: Int = 412

        /** 0x19d */
        const val cf_search_model: Int = 413

        /** 0x19e */
        const val cf_no_results: Int = 414

        /** 0x19f */
        const val cf_empty_eu: Int = 415

        /** 0x1a0 */
        const val cf_empty_us: Int = 416

        /** 0x1a1 */
        const val cf_note_eu: Int = 417

        /** 0x1a2 */
        const val cf_note_us: Int = 418

        /** 0x1a3 */
        const val vin_title: Int = 419

        /** 0x1a4 */
        const val vin_explain: Int = 420

        /** 0x1a5 */
        const val vin_hint: Int = 421

        /** 0x1a6 */
        const val vin_bad: Int = 422

        /** 0x1a7 */
        const val vin_check: Int = 423

        /** 0x1a8 */
        const val vin_car: Int = 424

        /** 0x1a9 */
        const val vin_model_title: Int = 425

        /** 0x1aa */
        const val vin_open_facts: Int = 426

        /** 0x1ab */
        const val vin_md_title: Int = 427

        /** 0x1ac */
        const val vin_md_x: Int = 428

        /** 0x1ad */
        const val vin_full_title: Int = 429

        /** 0x1ae */
        const val vin_full_x: Int = 430

        /** 0x1af */
        const val vin_full_note: Int = 431

        /** 0x1b0 */
        const val vin_copied: Int = 432

        /** 0x1b1 */
        const val vin_decode_none: Int = 433

        /** 0x1b2 */
        const val pc_ports: Int = 434

        /** 0x1b3 */
        const val pc_ports_x: Int = 435

        /** 0x1b4 */
        const val pc_no_ports: Int = 436

        /** 0x1b5 */
        const val pc_bt_settings: Int = 437

        /** 0x1b6 */
        const val pc_copy: Int = 438

        /** 0x1b7 */
        const val pc_copied: Int = 439

        /** 0x1b8 */
        const val vin_cv_title: Int = 440

        /** 0x1b9 */
        const val vin_cv_x: Int = 441

        /** 0x1ba */
        const val vin_other: Int = 442

        /** 0x1bb */
        const val vin_read: Int = 443

        /** 0x1bc */
        const val vin_read_manual: Int = 444

        /** 0x1bd */
        const val vin_need_conn: Int = 445

        /** 0x1be */
        const val vin_read_none: Int = 446

        /** 0x1bf */
        const val m6_title: Int = 447

        /** 0x1c0 */
        const val batt_title: Int = 448

        /** 0x1c1 */
        const val perf_title: Int = 449

        /** 0x1c2 */
        const val svc_title: Int = 450

        /** 0x1c3 */
        const val hud_title: Int = 451

        /** 0x1c4 */
        const val m6_explain: Int = 452

        /** 0x1c5 */
        const val m6_read: Int = 453

        /** 0x1c6 */
        const val m6_none: Int = 454

        /** 0x1c7 */
        const val m6_ok_n: Int = 455

        /** 0x1c8 */
        const val m6_fail: Int = 456

        /** 0x1c9 */
        const val m6_pass: Int = 457

        /** 0x1ca */
        const val m6_limits: Int = 458

        /** 0x1cb */
        const val m6_test: Int = 459

        /** 0x1cc */
        const val m6_misfire_title: Int = 460

        /** 0x1cd */
        const val m6_cyl_n: Int = 461

        /** 0x1ce */
        const val m6_misfire_val: Int = 462

        /** 0x1cf */
        const val m6_misfire_none: Int = 463

        /** 0x1d0 */
        const val m6_misfire_hint: Int = 464

        /** 0x1d1 */
        const val m6_o2: Int = 465

        /** 0x1d2 */
        const val m6_o2_heater: Int = 466

        /** 0x1d3 */
        const val m6_cat: Int = 467

        /** 0x1d4 */
        const val m6_cat_heat: Int = 468

        /** 0x1d5 */
        const val m6_egr: Int = 469

        /** 0x1d6 */
        const val m6_vvt: Int = 470

        /** 0x1d7 */
        const val m6_evap: Int = 471

        /** 0x1d8 */
        const val m6_air: Int = 472

        /** 0x1d9 */
        const val m6_fuel: Int = 473

        /** 0x1da */
        const val m6_boost: Int = 474

        /** 0x1db */
        const val m6_nox: Int = 475

        /** 0x1dc */
        const val m6_misfire_all: Int = 476

        /** 0x1dd */
        const val m6_cyl: Int = 477

        /** 0x1de */
        const val m6_pm: Int = 478

        /** 0x1df */
        const val m6_other: Int = 479

        /** 0x1e0 */
        const val batt_explain: Int = 480

        /** 0x1e1 */
        const val batt_start: Int = 481

        /** 0x1e2 */
        const val batt_crank_now: Int = 482

        /** 0x1e3 */
        const val batt_idle: Int = 483

        /** 0x1e4 */
        const val batt_rest: Int = 484

        /** 0x1e5 */
        const val batt_crank: Int = 485

        /** 0x1e6 */
        const val batt_charge: Int = 486

        /** 0x1e7 */
        const val batt_rest_full: Int = 487

        /** 0x1e8 */
        const val batt_rest_ok: Int = 488

        /** 0x1e9 */
        const val batt_rest_low: Int = 489

        /** 0x1ea */
        const val batt_rest_flat: Int = 490

        /** 0x1eb */
        const val batt_crank_ok: Int = 491

        /** 0x1ec */
        const val batt_crank_weak: Int = 492

        /** 0x1ed */
        const val batt_crank_bad: Int = 493

        /** 0x1ee */
        const val batt_ch_ok: Int = 494

        /** 0x1ef */
        const val batt_ch_low: Int = 495

        /** 0x1f0 */
        const val batt_ch_none: Int = 496

        /** 0x1f1 */
        const val batt_ch_high: Int = 497

        /** 0x1f2 */
        const val batt_no_crank: Int = 498

        /** 0x1f3 */
        const val batt_note: Int = 499

        /** 0x1f4 */
        const val perf_explain: Int = 500

        /** 0x1f5 */
        const val perf_ready: Int = 501

        /** 0x1f6 */
        const val perf_stop_first: Int = 502

        /** 0x1f7 */
        const val perf_running: Int = 503

        /** 0x1f8 */
        const val perf_last: Int = 504

        /** 0x1f9 */
        const val perf_best: Int = 505

        /** 0x1fa */
        const val perf_history: Int = 506

        /** 0x1fb */
        const val perf_0_60: Int = 507

        /** 0x1fc */
        const val perf_0_100: Int = 508

        /** 0x1fd */
        const val perf_60_100: Int = 509

        /** 0x1fe */
        const val perf_400: Int = 510

        /** 0x1ff */
        const val perf_note: Int = 511

        /** 0x200 */
        const val perf_clear: Int = 512

        /** 0x201 */
        const val svc_explain: Int = 513

        /** 0x202 */
        const val svc_odo: Int = 514

        /** 0x203 */
        const val svc_odo_set: Int = 515

        /** 0x204 */
        const val svc_left_km: Int = 516

        /** 0x205 */
        const val svc_left_mo: Int = 517

        /** 0x206 */
        const val svc_overdue: Int = 518

        /** 0x207 */
        const val svc_soon: Int = 519

        /** 0x208 */
        const val svc_done: Int = 520

        /** 0x209 */
        const val svc_every: Int = 521

        /** 0x20a */
        const val svc_every_km: Int = 522

        /** 0x20b */
        const val svc_every_mo: Int = 523

        /** 0x20c */
        const val svc_last: Int = 524

        /** 0x20d */
        const val svc_never: Int = 525

        /** 0x20e */
        const val svc_need_odo: Int = 526

        /** 0x20f */
        const val svc_oil: Int = 527

        /** 0x210 */
        const val svc_air: Int = 528

        /** 0x211 */
        const val svc_cabin: Int = 529

        /** 0x212 */
        const val svc_fuel: Int = 530

        /** 0x213 */
        const val svc_plugs: Int = 531

        /** 0x214 */
        const val svc_belt: Int = 532

        /** 0x215 */
        const val svc_brake: Int = 533

        /** 0x216 */
        const val svc_coolant: Int = 534

        /** 0x217 */
        const val alarm_setting: Int = 535

        /** 0x218 */
        const val alarm_title: Int = 536

        /** 0x219 */
        const val alarm_overheat: Int = 537

        /** 0x21a */
        const val alarm_charge: Int = 538

        /** 0x21b */
        const val alarm_volt_high: Int = 539

        /** 0x21c */
        const val alarm_new_code: Int = 540

        /** 0x21d */
        const val insp_title: Int = 541

        /** 0x21e */
        const val insp_pass: Int = 542

        /** 0x21f */
        const val insp_almost: Int = 543

        /** 0x220 */
        const val insp_notready: Int = 544

        /** 0x221 */
        const val insp_fail: Int = 545

        /** 0x222 */
        const val insp_cleared: Int = 546

        /** 0x223 */
        const val hud_mirror: Int = 547

        /** 0x224 */
        const val hud_hint: Int = 548
    }

    /**
     * Plural IDs start at 100000 (0x186a0 in the doc comment), far above the highest string ID,
     * 548. An integer alone therefore shows which table it belongs to, and the two ranges cannot
     * collide. Because of that offset, a plural ID is not a direct index into pluralNames.
     * n_errors is 100000, and its name sits at index 100000 - 100000 = 0. Further plurals would
     * follow as 100001 and up, each needing a matching entry appended to pluralNames.
     */
    object plurals {
        /** 0x186a0 */
        const val n_errors: Int = 100000
    }

    /**
     * Lookup table from string ID back to the constant's name. It holds 549 entries, one per
     * constant in object string, in the same order. For example, stringNames[0] is "app_name" and
     * stringNames[548] is "hud_hint". Any ID outside 0..548, including a plural ID such as 100000,
     * would throw ArrayIndexOutOfBoundsException if used as an index here. If a constant and its
     * entry here fall out of step, lookups return the wrong name but raise no error.
     */
    val stringNames: Array<String> = arrayOf<String>("app_name", "tab_dash", "tab_errors", "tab_sensors", "tab_trip", "tab_more", "help", "help_title", "help_text", "st_idle", "st_scanning", "st_connecting", "st_init", "st_failed", "st_hint", "no_bluetooth", "need_bt_perm", "allow", "bt_off", "turn_on", "found_nearby", "rescan", "no_devices", "pair_hint", "paired", "other_devices", "hide_other_devices", "wifi_hint", "ip_address", "port", "open_wifi_settings", "usb_soon", "my_car", "car_n", "demo_car", "vin_auto", "vin_unknown", "change", "connect", "cancel", "demo_mode", "without_connection", "ok", "save", "delete", "back", "car_name", "err_ecu", "err_connect", "err_lost", "err_read", "not_connected", "tap_to_connect", "connected_rate", "demo", "t_coolant", "battery", "v_charging", "v_engine_off", "v_low", "t_load", "t_consumption", "avg_value", "no_fuel_data", "tap_to_view", "no_errors_short", "scan", "mil_on", "mil_off", "codes_summary", "checked_at", "tab_stored", "tab_pending", "tab_permanent", "tab_history", "no_codes", "not_scanned", "sev_high", "sev_mid", "sev_low", "what_to_do", "hide", "no_causes", "freeze_frame", "freeze_title", "freeze_explain", "freeze_none", "pending_note", "history_empty", "clear", "clear_title", "clear_text", "cleared_ok", "cleared_fail", "report_pdf", "report_saved", "save_failed", "saved_downloads", "n_available", "search_sensor", "favorites", "all", "grp_engine", "grp_fuel", "grp_air", "grp_exhaust", "grp_other", "fav_empty", "nothing_found", "out_of_range", "record", "stop_rec", "pid_rpm", "pid_speed", "pid_coolant", "pid_load", "pid_timing", "pid_oil_temp", "pid_runtime", "pid_stft1", "pid_ltft1", "pid_stft2", "pid_ltft2", "pid_fuel_pressure", "pid_fuel_level", "pid_fuel_rate", "pid_maf", "pid_throttle", "pid_map", "pid_iat", "pid_baro", "pid_ambient", "pid_o2_b1s1", "pid_o2_b1s2", "pid_cat_temp", "pid_module_voltage", "pid_dist_mil", "pid_dist_clear", "u_rpm", "u_kmh", "u_mph", "u_c", "u_f", "u_pct", "u_v", "u_gps", "u_kpa", "u_deg", "u_s", "u_km", "u_mi", "u_lph", "u_l", "u_l100", "u_kmpl", "recording_trip", "trip_empty", "last_trip", "distance", "in_way", "consumption", "fuel", "avg_speed", "week_consumption", "past_trips", "total_value", "readiness", "o2_test", "reports", "my_cars", "appearance", "gauge_color", "acc_cyan", "acc_blue", "acc_amber", "acc_red", "acc_green", "acc_white", "language", "as_phone", "units", "adapter_protocol", "auto", "auto_connect", "keep_screen", "about_line", "readiness_explain", "readiness_none", "connect_first", "ready_count", "mon_ready", "mon_not_ready", "refresh", "mon_misfire", "mon_fuel", "mon_components", "mon_catalyst", "mon_heated_catalyst", "mon_evap", "mon_secondary_air", "mon_ac", "mon_o2", "mon_o2_heater", "mon_egr", "mon_nmhc", "mon_nox", "mon_boost", "mon_exhaust_sensor", "mon_pm_filter", "o2_explain", "not_supported", "o2_front_ok", "o2_front_lazy", "o2_rear_ok", "o2_rear_bad", "reports_explain", "make_report", "report_need_scan", "saved_files", "no_files", "file_gone", "no_app_to_open", "file_report", "file_recording", "share", "downloads_folder", "report_title", "report_car", "report_protocol", "report_live", "report_footer", "cars_empty", "add_car", "cars_note", "delete_car_title", "delete_car_text", "use_miles", "use_fahrenheit", "use_kmpl", "last_adapter", "forget_adapter", "protocol", "protocol_explain", "disconnect", "obdlink_hint", "u_min_sec", "u_hour_min", "st_protocol", "conn_log", "no_codes_log", "tab_archive", "archive_note", "retry", "connecting_short", "ident_title", "identify_btn", "ident_busy", "ident_none", "ident_note", "ident_online", "f_make", "f_model", "f_year", "f_engine", "f_displacement", "f_fuel", "f_power", "f_body", "f_size", "f_drive", "f_gearbox", "f_country", "f_ecu", "f_ecu_part", "f_calibration", "f_obd", "year_unknown", "disp_fmt", "power_fmt", "size_fmt", "fuel_diesel", "fuel_petrol", "fuel_hybrid", "fuel_electric", "fuel_lpg", "fuel_cng", "fuel_flex", "body_van", "body_mixto", "body_minibus", "diag_title", "diag_ok", "diag_past", "diag_scope", "diag_none", "diag_codes", "d_limp_t", "d_limp_x", "d_pedal_t", "d_pedal_x", "d_speed_t", "d_speed_x", "d_fuel_t", "d_fuel_x", "d_boost_t", "d_boost_x", "d_air_t", "d_air_x", "d_egr_t", "d_egr_x", "d_injector_t", "d_injector_x", "d_misfire_t", "d_misfire_x", "d_mixture_t", "d_mixture_x", "d_exhaust_t", "d_exhaust_x", "d_glow_t", "d_glow_x", "d_cooling_t", "d_cooling_x", "d_sensor_t", "d_sensor_x", "d_power_t", "d_power_x", "d_gearbox_t", "d_gearbox_x", "d_can_t", "d_can_x", "ecu_title", "ecu_found", "ecu_none", "ecu_engine", "ecu_gearbox", "ecu_abs", "ecu_other", "ecu_addr", "ecu_pids", "ecu_bus", "ecu_how", "ecu_rescan", "ecu_note", "rs_live", "rs_obd", "rs_kwp", "rs_vin", "rs_part", "rs_cal", "rs_codes", "rs_archive", "rs_no_codes", "rs_no_answer", "stg_ecus", "stg_sensors", "stg_vin", "stg_codes", "stg_ident", "diag_mil_nocodes", "on_causes", "on_symptoms", "on_limp", "on_cost", "on_source", "on_auto", "on_loading", "cf_title", "cf_open", "cf_explain", "cf_pick", "cf_all_years", "cf_search", "cf_use_typed", "cf_loading", "cf_pending", "cf_need_model", "cf_offline", "cf_empty", "cf_us_note", "cf_updated", "cf_recalls", "cf_recalls_x", "cf_no_recalls", "cf_dnd", "cf_park", "cf_consequence", "cf_remedy", "cf_problems", "cf_problems_x", "cf_crash_fire", "cf_tsb", "cf_tsb_x", "cf_specs", "cf_show_all", "cf_cyl", "cf_kg", "cf_mot_title", "cf_mot_x", "cf_mot_fail", "cf_mot_worse", "cf_mot_better", "cf_mot_same", "cf_mot_km", "cf_mot_engines", "cf_mot_basis", "cf_mot_often", "cf_recalls_n", "cf_src_eu", "cf_src_us", "cf_region_eu", "cf_region_us", "cf_region_eu_x", "cf_region_us_x", "cf_search_model", "cf_no_results", "cf_empty_eu", "cf_empty_us", "cf_note_eu", "cf_note_us", "vin_title", "vin_explain", "vin_hint", "vin_bad", "vin_check", "vin_car", "vin_model_title", "vin_open_facts", "vin_md_title", "vin_md_x", "vin_full_title", "vin_full_x", "vin_full_note", "vin_copied", "vin_decode_none", "pc_ports", "pc_ports_x", "pc_no_ports", "pc_bt_settings", "pc_copy", "pc_copied", "vin_cv_title", "vin_cv_x", "vin_other", "vin_read", "vin_read_manual", "vin_need_conn", "vin_read_none", "m6_title", "batt_title", "perf_title", "svc_title", "hud_title", "m6_explain", "m6_read", "m6_none", "m6_ok_n", "m6_fail", "m6_pass", "m6_limits", "m6_test", "m6_misfire_title", "m6_cyl_n", "m6_misfire_val", "m6_misfire_none", "m6_misfire_hint", "m6_o2", "m6_o2_heater", "m6_cat", "m6_cat_heat", "m6_egr", "m6_vvt", "m6_evap", "m6_air", "m6_fuel", "m6_boost", "m6_nox", "m6_misfire_all", "m6_cyl", "m6_pm", "m6_other", "batt_explain", "batt_start", "batt_crank_now", "batt_idle", "batt_rest", "batt_crank", "batt_charge", "batt_rest_full", "batt_rest_ok", "batt_rest_low", "batt_rest_flat", "batt_crank_ok", "batt_crank_weak", "batt_crank_bad", "batt_ch_ok", "batt_ch_low", "batt_ch_none", "batt_ch_high", "batt_no_crank", "batt_note", "perf_explain", "perf_ready", "perf_stop_first", "perf_running", "perf_last", "perf_best", "perf_history", "perf_0_60", "perf_0_100", "perf_60_100", "perf_400", "perf_note", "perf_clear", "svc_explain", "svc_odo", "svc_odo_set", "svc_left_km", "svc_left_mo", "svc_overdue", "svc_soon", "svc_done", "svc_every", "svc_every_km", "svc_every_mo", "svc_last", "svc_never", "svc_need_odo", "svc_oil", "svc_air", "svc_cabin", "svc_fuel", "svc_plugs", "svc_belt", "svc_brake", "svc_coolant", "alarm_setting", "alarm_title", "alarm_overheat", "alarm_charge", "alarm_volt_high", "alarm_new_code", "insp_title", "insp_pass", "insp_almost", "insp_notready", "insp_fail", "insp_cleared", "hud_mirror", "hud_hint")

    /**
     * Name table for object plurals, holding one entry, "n_errors", at index 0. That matches
     * plural ID 100000 once the 100000 base is subtracted.
     */
    val pluralNames: Array<String> = arrayOf<String>("n_errors")
}
