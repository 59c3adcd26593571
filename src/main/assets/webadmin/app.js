// 设备管理页：登录后按分组调用 /api 接口，结果以 JSON 显示
var $ = function (id) { return document.getElementById(id); };
var token = localStorage.getItem('token') || '';
var last = null;

// 分组 → [方法, 路径, 示例请求体]；路径中的 {id} 取自 ID 输入框
var GROUPS = {
  '认证': [['GET', '/api/auth/status'], ['POST', '/api/auth/change-password', {old_password: '', new_password: ''}]],
  '仪表盘': [['GET', '/api/dashboard/status'], ['POST', '/api/dashboard/remote-open']],
  '网络': [['GET', '/api/network/status'], ['GET', '/api/network/ethernet'],
    ['PUT', '/api/network/ethernet', {mode: 'static', ip: '', netmask: '', gateway: '', dns_primary: '', dns_secondary: ''}]],
  '时间': [['GET', '/api/time'], ['PUT', '/api/time', {timezone: 'Asia/Shanghai', ntp_server: ''}], ['POST', '/api/time/sync']],
  '门禁': [['GET', '/api/access/door'], ['PUT', '/api/access/door', {mode: 'normal', delay: 3}],
    ['POST', '/api/access/remote-open'], ['GET', '/api/access/wiegand'], ['PUT', '/api/access/wiegand'],
    ['GET', '/api/access/rs485'], ['PUT', '/api/access/rs485'], ['GET', '/api/access/alarm'], ['PUT', '/api/access/alarm']],
  '识别': [['GET', '/api/recognition/params'], ['PUT', '/api/recognition/params'], ['POST', '/api/recognition/params/reset'],
    ['GET', '/api/recognition/light'], ['PUT', '/api/recognition/light', {mode: 'off'}], ['POST', '/api/recognition/light/reset'],
    ['GET', '/api/recognition/voice'], ['PUT', '/api/recognition/voice'], ['POST', '/api/recognition/voice/reset'],
    ['POST', '/api/recognition/voice/test', {mode: 'tts', text: '你好'}], ['GET', '/api/recognition/voice/audios'],
    ['DELETE', '/api/recognition/voice/audios/{id}'], ['GET', '/api/recognition/ui'], ['PUT', '/api/recognition/ui'],
    ['GET', '/api/recognition/screenoff'], ['PUT', '/api/recognition/screenoff', {enabled: false, interval: 10}],
    ['GET', '/api/recognition/touch'], ['PUT', '/api/recognition/touch', {disabled: false}],
    ['GET', '/api/recognition/test-overlay'], ['PUT', '/api/recognition/test-overlay', {enabled: false, configs: []}],
    ['DELETE', '/api/recognition/test-overlay']],
  '人员': [['GET', '/api/persons/stats'], ['GET', '/api/persons?page=1&page_size=20&name=&employee_no=&user_type='],
    ['POST', '/api/persons', {name: '', employee_no: '', user_type: 'normal', phone: '', department_ids: [], tag_ids: []}],
    ['GET', '/api/persons/{id}'], ['PUT', '/api/persons/{id}', {name: ''}], ['DELETE', '/api/persons/{id}'],
    ['GET', '/api/persons/{id}/photo'], ['POST', '/api/persons/batch-delete', {ids: []}]],
  '部门': [['GET', '/api/departments'], ['GET', '/api/departments/tree'], ['POST', '/api/departments', {name: '', parent_id: null}],
    ['GET', '/api/departments/{id}'], ['PUT', '/api/departments/{id}', {name: ''}], ['DELETE', '/api/departments/{id}']],
  '标签': [['GET', '/api/tags'], ['POST', '/api/tags', {name: '', description: ''}], ['PUT', '/api/tags/{id}', {name: ''}],
    ['DELETE', '/api/tags/{id}']],
  '规则': [['GET', '/api/rules'], ['POST', '/api/rules', {rule_name: '', action: 'unlock', priority: 50, weekdays: [1, 2, 3, 4, 5], time_start: '08:00', time_end: '18:00'}],
    ['GET', '/api/rules/{id}'], ['PUT', '/api/rules/{id}'], ['PUT', '/api/rules/{id}/toggle'], ['DELETE', '/api/rules/{id}']],
  '事件': [['GET', '/api/events?page=1&page_size=20'], ['GET', '/api/events/stats'], ['GET', '/api/events/{id}/photo'],
    ['DELETE', '/api/events/{id}'], ['POST', '/api/events/batch-delete', {ids: []}]],
  '日志': [['GET', '/api/logs?page=1&level=&module=']],
  '系统': [['GET', '/api/system/version'], ['POST', '/api/system/firmware/check'], ['POST', '/api/system/firmware/upgrade'],
    ['GET', '/api/system/firmware/upgrade/status'], ['GET', '/api/system/storage'], ['POST', '/api/system/storage/clear-logs'],
    ['POST', '/api/system/storage/clear-snapshots'], ['POST', '/api/system/storage/clear-events'],
    ['GET', '/api/system/config/export'], ['POST', '/api/system/config/import', {strategy: 'merge', config: {}}],
    ['POST', '/api/system/factory-reset', {confirm: 'RESET'}], ['POST', '/api/system/reboot']],
  '连接器': [['GET', '/api/connector/types'], ['GET', '/api/connector/list'], ['GET', '/api/connector/locations?school_id='],
    ['POST', '/api/connector/activate', {typeId: 'qingzhou', enabled: true, serverUrl: '', schoolId: '', locationId: '', adminPassword: ''}]]
};
// 连接器菜单页 → 连接器 API 路径
var PAGE_API = {settings: 'config'};

function show(x) { $('out').textContent = typeof x === 'string' ? x : JSON.stringify(x, null, 2); }

function call(method, path, body, headers) {
  var h = headers || {'Content-Type': 'application/json'};
  if (token) h.Authorization = 'Bearer ' + token;
  return fetch(path, {method: method, headers: h, body: method === 'GET' ? undefined : body}).then(function (r) {
    var ct = r.headers.get('content-type') || '';
    if (ct.indexOf('json') >= 0) return r.json().then(function (j) {
      if (r.status === 401 && /令牌/.test(j.message)) setToken(''); // 令牌缺失或过期时回到登录
      return j;
    });
    return r.blob().then(function (b) { return {blob: b, type: ct, name: fileName(r, path)}; });
  });
}

function fileName(r, path) {
  var m = /filename="?([^";]+)/.exec(r.headers.get('content-disposition') || '');
  return m ? m[1] : path.split('?')[0].split('/').pop();
}

function result(res) {
  if (res && res.blob) {
    if (res.type.indexOf('image/') === 0) {
      $('out').innerHTML = '';
      var img = document.createElement('img');
      img.src = URL.createObjectURL(res.blob);
      $('out').appendChild(img);
    } else save(res.blob, res.name);
    return;
  }
  last = res;
  show(res);
}

function save(blob, name) {
  var a = document.createElement('a');
  a.href = URL.createObjectURL(blob);
  a.download = name;
  document.body.appendChild(a);
  a.click();
  a.remove();
  show('已下载：' + name);
}

function fail(e) { show('请求失败：' + e); }

function setToken(t) {
  token = t;
  if (t) localStorage.setItem('token', t); else localStorage.removeItem('token');
  $('login').hidden = !!t;
  $('app').hidden = !t;
  $('logout').hidden = !t;
  if (t) loadMenus();
}

function fillForm(route) {
  $('method').value = route[0];
  $('path').value = route[1].replace('{id}', $('rid').value || '{id}');
  $('body').value = route[2] ? JSON.stringify(route[2], null, 2) : '';
  if (route[0] === 'GET') send();
}

function send() {
  var m = $('method').value;
  // 无请求体时不发送：不读请求体的接口会把残留内容留在长连接上
  call(m, $('path').value, $('body').value || undefined).then(result, fail);
}

function showGroup(name) {
  var box = $('routes');
  box.innerHTML = '';
  GROUPS[name].forEach(function (r) {
    var b = document.createElement('button');
    b.textContent = r[0] + ' ' + r[1];
    b.onclick = function () { fillForm(r); };
    box.appendChild(b);
  });
}

function loadMenus() {
  call('GET', '/api/connector/menus').then(function (res) {
    var d = res.data, box = $('menus');
    if (!d) { box.textContent = '未启用连接器（单机模式）'; return; }
    box.innerHTML = '<b>' + d.displayName + '</b> ';
    d.items.forEach(function (it) {
      var a = document.createElement('a');
      a.href = '/admin/connector/' + d.typeId + '/' + it.pageId;
      a.textContent = it.title;
      box.appendChild(a);
    });
    // 地址为 /admin/connector/{typeId}/{pageId} 时直接打开该菜单页
    var m = /^\/admin\/connector\/([^/]+)\/([^/]+)/.exec(location.pathname);
    if (m && m[1] === d.typeId) {
      fillForm(['GET', '/admin/connector/' + m[1] + '/api/' + (PAGE_API[m[2]] || m[2])]);
    }
  }, fail);
}

function login() {
  call('POST', '/api/auth/login', JSON.stringify({password: $('pwd').value})).then(function (res) {
    if (res.code === 0) { $('loginmsg').textContent = ''; setToken(res.data.token); show(res); }
    else $('loginmsg').textContent = res.message;
  }, function (e) { $('loginmsg').textContent = '请求失败：' + e; });
}

function upload(method, path, body, headers) {
  call(method, path, body, headers).then(result, fail);
}

Object.keys(GROUPS).forEach(function (name) {
  var b = document.createElement('button');
  b.textContent = name;
  b.onclick = function () { showGroup(name); };
  $('groups').appendChild(b);
});
$('dologin').onclick = login;
$('pwd').onkeydown = function (e) { if (e.key === 'Enter') login(); };
$('logout').onclick = function () { call('POST', '/api/auth/logout').then(function () { setToken(''); }); };
$('send').onclick = send;
$('fill').onclick = function () { if (last) $('body').value = JSON.stringify(last.data, null, 2); };
$('upphoto').onclick = function () {
  var f = $('photo').files[0];
  if (!f) return show('请选择照片');
  upload('PUT', '/api/persons/' + $('pid').value + '/photo', f, {'Content-Type': f.type || 'image/jpeg'});
};
$('upaudio').onclick = function () {
  var f = $('afile').files[0];
  if (!f) return show('请选择音频文件');
  var fd = new FormData();
  fd.append('name', $('aname').value);
  fd.append('file', f);
  upload('POST', '/api/recognition/voice/audios', fd, {});
};
$('upapk').onclick = function () {
  var f = $('apk').files[0];
  if (!f) return show('请选择 APK 文件');
  var fd = new FormData();
  fd.append('file', f);
  upload('POST', '/api/system/firmware/upload', fd, {});
};
Array.prototype.forEach.call(document.querySelectorAll('[data-dl]'), function (b) {
  b.onclick = function () { call('GET', b.getAttribute('data-dl')).then(result, fail); };
});
showGroup('仪表盘');
setToken(token);
